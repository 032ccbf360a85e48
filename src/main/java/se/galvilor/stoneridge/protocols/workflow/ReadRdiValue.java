/*
 * Reads one data identifier value from the dongle. execute sends the request and checks the direct
 * response. A missing response becomes an IOException, and a negative response, an unexpected
 * service ID or a different echoed identifier becomes an RDIReadException. The value itself
 * arrives through the onRdiValueResponse callbacks, which DorisWorkflow relays here while this
 * command is current, and which are logged and forwarded to the caller's listener.
 */
package se.galvilor.stoneridge.protocols.workflow;

import android.util.Log;

import java.io.IOException;

import se.galvilor.stoneridge.protocols.DataTypeUtility;
import se.galvilor.stoneridge.protocols.DorisClient;
import se.galvilor.stoneridge.protocols.ResponseData;

public class ReadRdiValue extends DorisCommand {

    /* ===========================================================================================
     * Constants
     * =========================================================================================*/

    private static final String LOG_CAT = "ReadRdiValue: ";

    private static final byte SID_POSITIVE_RESPONSE = 0x62;

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final RequestRdiValueListener listener;
    private final int rdi;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public ReadRdiValue(final int rdi, final RequestRdiValueListener listener) {
        // The listener is required because every value callback forwards to it without a null
        // check.
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        this.rdi = rdi;
        this.listener = listener;
    }

    /* ===========================================================================================
     * DorisCommand methods
     * =========================================================================================*/

    @Override
    public void execute(DorisClient client) throws IOException, WorkflowException {
        boolean isError = false;
        client.requestRDI(rdi);
        final ResponseData response = client.waitForResponse();
        if (response == null) {
            throw new IOException("No response");
        }
        // Both checks only set isError, so a response that fails one or both still produces a
        // single exception after the identifier comparison.
        if (response.isNegativeResponse() || response.getSID() != SID_POSITIVE_RESPONSE) {
            isError = true;
        }
        // The echoed identifier is decoded from the two bytes at offset 5 of the raw response; any
        // value there other than rdi marks the read as failed.
        final int responseRdi = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
        if (responseRdi != rdi) {
            isError = true;
        }
        if (isError) {
            final int errorCode = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
            throw new RDIReadException(rdi, errorCode);
        }
    }

    @Override
    public void onRdiValueResponse(int rdi, String value) throws WorkflowException {
        if (Log.isLoggable("sr_protocols", Log.DEBUG)) {
            Log.d("sr_protocols", String.format(LOG_CAT + " RDI#%X=%s", rdi, value));
        }
        // The String listener variant may throw WorkflowException, which passes back through
        // DorisWorkflow, marks this command failed and stops the chain.
        listener.onRdiValueResponse(rdi, value);
    }

    @Override
    public void onRdiValueResponse(int rdi, int value) throws WorkflowException {
        if (Log.isLoggable("sr_protocols", Log.DEBUG)) {
            Log.d("sr_protocols", String.format(LOG_CAT + " RDI#%X=%X", rdi, value));
        }
        // This listener overload declares no checked exception, so only the String path can fail
        // the command.
        listener.onRdiValueResponse(rdi, value);
    }

    @Override
    public void onKlineControlResponse(int status) throws WorkflowException {
        // A non-OK Kline status becomes a WorkflowException with error code 0, which DorisWorkflow
        // reports and uses to stop the chain.
        if (status != DorisClient.DorisClientListener.STATUS_OK) {
            throw new WorkflowException("Negative response from dongle while stopping Kline", 0);
        }
    }

    /* ===========================================================================================
     * Inner classes
     * =========================================================================================*/

    public interface RequestRdiValueListener {

        /**
         * Called when received the response from requesting RDI
         */
        void onRdiValueResponse(int rdi, int value);

        /**
         * Unlike the int variant, this one may reject a value by throwing WorkflowException.
         */
        void onRdiValueResponse(int rdi, String value) throws WorkflowException;
    }
}
