/*
 * Writes a single byte to one data identifier and checks the dongle's reply. execute logs the
 * write at debug level, sends it, and validates the response. No response raises IOException. A
 * negative response, an unexpected service ID or an echoed identifier other than rdi raises
 * RDIWriteException for the requested identifier.
 */
package se.galvilor.stoneridge.protocols.workflow;

import android.util.Log;

import java.io.IOException;

import se.galvilor.stoneridge.protocols.DataTypeUtility;
import se.galvilor.stoneridge.protocols.DorisClient;
import se.galvilor.stoneridge.protocols.ResponseData;

public class WriteRdiValue extends DorisCommand {

    /* ===========================================================================================
     * Constants
     * =========================================================================================*/

    private static final String LOG_CAT = "WriteRdiValue: ";

    private static final byte SID_POSITIVE_RESPONSE = 0x6E;

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final int rdi;
    private final byte value;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public WriteRdiValue(int rdi, byte value) {
        this.rdi = rdi;
        this.value = value;
    }

    /* ===========================================================================================
     * DorisCommand methods
     * =========================================================================================*/

    @Override
    public void execute(DorisClient client) throws IOException, WorkflowException {
        boolean isError = false;
        if (Log.isLoggable("sr_protocols", Log.DEBUG)) {
            Log.d("sr_protocols", String.format(LOG_CAT + " RDI#%X=%X", rdi, value));
        }
        client.writeRDIValue(rdi, value);
        final ResponseData response = client.waitForResponse();
        if (response == null) {
            throw new IOException("No response");
        }
        // Both conditions only set isError, so one exception covers any combination of failures.
        if (response.isNegativeResponse() || response.getSID() != SID_POSITIVE_RESPONSE) {
            isError = true;
        }
        // The echoed identifier is decoded from the two bytes at offset 5 of the raw response, the
        // same place the read command checks.
        final int responseRdi = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
        if (responseRdi != rdi) {
            isError = true;
        }
        if (isError) {
            final int errorCode = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
            throw new RDIWriteException(rdi, errorCode);
        }
    }
}
