/*
 * Requests a data identifier value without validating the direct response: execute sends the
 * request, waits, and ignores what waitForResponse returns. The value reaches the caller only
 * through the onRdiValueResponse callbacks, forwarded to this class's own RequestRdiValueListener.
 * That listener's methods declare no checked exceptions, so value delivery here cannot fail the
 * command. A non-OK Kline status still becomes a WorkflowException with code 0.
 */
package se.galvilor.stoneridge.protocols.workflow;

import java.io.IOException;

import se.galvilor.stoneridge.protocols.DorisClient;

public class SubmitRdiValue extends DorisCommand {

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final RequestRdiValueListener listener;
    private final int rdi;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public SubmitRdiValue(final int rdi, final RequestRdiValueListener listener) {
        // Required because both value callbacks forward to it without a null check.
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
    public void execute(DorisClient client) throws IOException {
        client.requestRDI(rdi);
        client.waitForResponse();
    }

    @Override
    public void onRdiValueResponse(int rdi, String value) throws WorkflowException {
        listener.onRdiValueResponse(rdi, value);
    }

    @Override
    public void onRdiValueResponse(int rdi, int value) throws WorkflowException {
        listener.onRdiValueResponse(rdi, value);
    }

    @Override
    public void onKlineControlResponse(int status) throws WorkflowException {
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
         * This interface is separate from ReadRdiValue.RequestRdiValueListener, so one class
         * serves both commands only if it implements each interface.
         */
        void onRdiValueResponse(int rdi, String value);
    }
}
