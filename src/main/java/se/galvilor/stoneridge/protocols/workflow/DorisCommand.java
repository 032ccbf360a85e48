/*
 * Runs one step of a dongle conversation. execute sends a request through the DorisClient. The
 * response callbacks, which DorisWorkflow forwards to whichever command is current, react to what
 * comes back. Each callback does nothing by default, so a subclass overrides only the ones it
 * expects, and throwing WorkflowException from one marks the step as failed. The next-command link
 * makes commands a singly linked chain, which DorisWorkflow walks until it reaches null.
 */
package se.galvilor.stoneridge.protocols.workflow;

import java.io.IOException;

import se.galvilor.stoneridge.protocols.DorisClient;

public abstract class DorisCommand {

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private DorisCommand mNextCommand;

    /* ===========================================================================================
     * Getters / Setters
     * =========================================================================================*/

    public DorisCommand getNextCommand() {
        return mNextCommand;
    }

    /**
     * Replaces any earlier link; DorisWorkflow.Builder calls this while chaining, and an instance
     * shared between two chains keeps only the link set last.
     */
    public void setNextCommand(DorisCommand nextCommand) {
        this.mNextCommand = nextCommand;
    }

    /* ===========================================================================================
     * Interface methods and callbacks
     * =========================================================================================*/

    public abstract void execute(DorisClient client) throws IOException, WorkflowException;

    public void onResponseError(DorisClient.DorisError error) throws WorkflowException {
    }

    public void onRS232ControlResponse(int status) throws WorkflowException {
    }

    public void onKlineControlResponse(int status) throws WorkflowException {
    }

    public void onRdiSubscribeResponse(int status, int rdi) throws WorkflowException {
    }

    public void onCurrentTimeResponse(long currentVuTime) throws WorkflowException {
    }

    public void onRdiValueResponse(int rdi, int value) throws WorkflowException {
    }

    public void onRdiValueResponse(int rdi, String value) throws WorkflowException {
    }

}
