/*
 * Runs a chain of DorisCommand objects over a pair of Bluetooth streams, one command at a time.
 * The constructor wraps the streams in a DorisClient that reports responses back to this object,
 * and each callback is relayed to the command currently executing. A WorkflowException from a
 * relayed callback sets mCommandFailed and is reported to the listener. execute starts at the
 * first command and follows next links until the chain ends, a command throws, or a callback marks
 * it failed; errors never leave execute and reach the DorisWorkflowListener only if one is set.
 */
package se.galvilor.stoneridge.protocols.workflow;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import se.galvilor.stoneridge.protocols.DorisClient;

public final class DorisWorkflow implements DorisClient.DorisClientListener {

    /* ===========================================================================================
     * Constants
     * =========================================================================================*/

    private static final String LOG_CAT = "DorisWorkflow: ";

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final DorisClient mDorisClient;
    /**
     * Head of the chain; every call to execute restarts from here.
     */
    private final DorisCommand mFirstCommand;
    /**
     * The command that response callbacks are routed to; it moves forward in executeNextCommand
     * and is null once the chain is exhausted.
     */
    private DorisCommand mCurrentCommand;
    private DorisWorkflowListener mListener;

    /**
     * Set to true if the execution of the current command fails.
     */
    private boolean mCommandFailed;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public DorisWorkflow(final InputStream btInputStream,
                         final OutputStream btOutputStream,
                         final DorisCommand firstCommand) {
        if (btInputStream == null) {
            throw new IllegalArgumentException("btInputStream cannot be null");
        }
        if (btOutputStream == null) {
            throw new IllegalArgumentException("btOutputStream cannot be null");
        }
        if (firstCommand == null) {
            throw new IllegalArgumentException("firstCommand cannot be null");
        }
        mFirstCommand = firstCommand;
        // Passing this as the client's listener is what lets responses reach the callbacks below,
        // which forward them to mCurrentCommand.
        mDorisClient = new DorisClient(btInputStream, btOutputStream, this);
    }

    /* ===========================================================================================
     * Getters / Setters
     * =========================================================================================*/

    public DorisWorkflowListener getListener() {
        return mListener;
    }

    /**
     * Read each time an error is reported, so a listener set or cleared during a run affects only
     * later errors.
     */
    public void setListener(DorisWorkflowListener listener) {
        mListener = listener;
    }

    /* ===========================================================================================
     * Public methods
     * =========================================================================================*/

    public void execute() {
        // With a chain A, B, C and no failures, A runs here, the loop runs B and C, then
        // executeNextCommand moves to null, executeCommand returns false and the loop ends.
        mCurrentCommand = mFirstCommand;
        boolean shallContinue = executeCurrentCommand();
        while (shallContinue) {
            shallContinue = executeNextCommand();
        }
    }

    /* ===========================================================================================
     * DorisClientListener callback methods
     * =========================================================================================*/

    @Override
    public void onResponseError(DorisClient.DorisError error) {
        try {
            // A WorkflowException from the command's handler is turned into the failure flag here
            // rather than propagated, since this override declares no checked exception.
            mCurrentCommand.onResponseError(error);
        }
        catch (WorkflowException e) {
            // The flag is read by executeCommand right after the command's execute returns, so a
            // failure recorded while the command is waiting for its response stops the chain.
            mCommandFailed = true;
            onError(e);
        }
    }

    @Override
    public void onRS232ControlResponse(int status) {
        try {
            mCurrentCommand.onRS232ControlResponse(status);
        }
        catch (WorkflowException e) {
            mCommandFailed = true;
            onError(e);
        }
    }

    @Override
    public void onKlineControlResponse(int status) {
        try {
            mCurrentCommand.onKlineControlResponse(status);
        }
        catch (WorkflowException e) {
            mCommandFailed = true;
            onError(e);
        }
    }

    @Override
    public void onRdiSubscribeResponse(int status, int rdi) {
        try {
            mCurrentCommand.onRdiSubscribeResponse(status, rdi);
        }
        catch (WorkflowException e) {
            mCommandFailed = true;
            onError(e);
        }
    }

    @Override
    public void onCurrentTimeResponse(long currentVuTime) {
        try {
            mCurrentCommand.onCurrentTimeResponse(currentVuTime);
        }
        catch (WorkflowException e) {
            mCommandFailed = true;
            onError(e);
        }
    }

    @Override
    public void onRdiValueResponse(int rdi, int value) {
        try {
            // Both onRdiValueResponse overloads are relayed to the matching overload of the
            // current command, which decides whether the value is accepted.
            mCurrentCommand.onRdiValueResponse(rdi, value);
        }
        catch (WorkflowException e) {
            mCommandFailed = true;
            onError(e);
        }
    }

    @Override
    public void onRdiValueResponse(int rdi, String value) {
        try {
            mCurrentCommand.onRdiValueResponse(rdi, value);
        }
        catch (WorkflowException e) {
            mCommandFailed = true;
            onError(e);
        }
    }

    /* ===========================================================================================
     * Private methods
     * =========================================================================================*/

    private boolean executeNextCommand() {
        // Once the chain has ended the current command stays null, so further calls return false
        // instead of dereferencing null.
        if (mCurrentCommand != null) {
            mCurrentCommand = mCurrentCommand.getNextCommand();
        }
        return executeCurrentCommand();
    }

    private boolean executeCurrentCommand() {
        return executeCommand(mCurrentCommand);
    }

    /**
     * Executes a command.
     *
     * @param command Command to execute
     * @return True if next command should be executed, otherwise false
     */
    private boolean executeCommand(DorisCommand command) {
        boolean result = false;
        if (command != null) {
            try {
                if (Log.isLoggable("sr_protocols", Log.DEBUG)) {
                    Log.d("sr_protocols", LOG_CAT + " Executing command " +
                            command.getClass().getSimpleName());
                }
                // Reset before each command so that a failure recorded for an earlier command does
                // not stop this one.
                mCommandFailed = false;
                command.execute(mDorisClient);
                // Continue to next command if and only if no error occurred that the command did
                // not handle
                result = !mCommandFailed;
            }
            catch (IOException e) {
                // An IOException or WorkflowException thrown by execute is reported and result
                // stays false, so the loop in execute stops without running later commands.
                onError(e);
            }
            catch (WorkflowException e) {
                onError(e);
            }
        }
        return result;
    }

    private void onError(Exception e) {
        // With no listener set, the error is discarded and the workflow just stops.
        if (mListener != null) {
            mListener.onWorkflowError(e);
        }
    }

    /* ===========================================================================================
     * Inner classes
     * =========================================================================================*/

    public interface DorisWorkflowListener {

        /**
         * Called by Doris Workflow if something goes wrong
         *
         * @param e Error
         */
        void onWorkflowError(Exception e);
    }

    /**
     * Links commands into a chain by setting each one's next command, and returns the head for use
     * as a DorisWorkflow's first command.
     */
    public static class Builder {

        private DorisCommand firstCommand;
        private DorisCommand lastCommand;

        public Builder chainCommand(DorisCommand command) {
            // A null first call leaves the builder empty, so the next non-null command becomes the
            // head; after that, null commands are skipped. Chaining an instance that is already in
            // the chain links back into it, so the walk in execute no longer reaches a null next.
            if (firstCommand == null) {
                lastCommand = command;
                firstCommand = command;
            }
            else if (command != null) {
                lastCommand.setNextCommand(command);
                lastCommand = command;
            }
            return this;
        }

        public DorisCommand build() {
            // Returns null when no non-null command was chained; DorisWorkflow's constructor
            // rejects that with IllegalArgumentException.
            return firstCommand;
        }
    }
}
