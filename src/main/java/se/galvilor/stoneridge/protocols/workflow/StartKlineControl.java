/*
 * Starts Kline control on the dongle. execute only sends the request and waits; the outcome
 * arrives through onKlineControlResponse, where a non-OK status becomes a WorkflowException with
 * code 0 that makes DorisWorkflow stop the chain.
 */
package se.galvilor.stoneridge.protocols.workflow;

import java.io.IOException;

import se.galvilor.stoneridge.protocols.DorisClient;

public class StartKlineControl extends DorisCommand {

    /* ===========================================================================================
     * DorisCommand methods
     * =========================================================================================*/

    @Override
    public void execute(DorisClient client) throws IOException {
        client.startKlineControl();
        client.waitForResponse();
    }

    @Override
    public void onKlineControlResponse(int status) throws WorkflowException {
        if (status != DorisClient.DorisClientListener.STATUS_OK) {
            throw new WorkflowException("Negative response from dongle while starting Kline", 0);
        }
    }
}
