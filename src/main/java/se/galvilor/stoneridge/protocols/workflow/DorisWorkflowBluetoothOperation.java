/*
 * Adapts a command chain to the BluetoothOperation interface. Each call to execute builds a fresh
 * DorisWorkflow on the streams it is given and runs the chain to completion on the calling thread.
 * The listener is copied into the workflow at that moment, so setListener must be called
 * beforehand for errors to be reported.
 */
package se.galvilor.stoneridge.protocols.workflow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import se.galvilor.stoneridge.bluetooth.BluetoothOperation;

public class DorisWorkflowBluetoothOperation implements BluetoothOperation {

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final DorisCommand firstCommand;
    private DorisWorkflow.DorisWorkflowListener mListener;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public DorisWorkflowBluetoothOperation(DorisCommand firstCommand) {
        // A null first command is not rejected here; DorisWorkflow's constructor throws
        // IllegalArgumentException for it only when execute runs.
        this.firstCommand = firstCommand;
    }

    /* ===========================================================================================
     * BluetoothOperation interface methods
     * =========================================================================================*/

    @Override
    public void execute(InputStream in, OutputStream out) throws IOException {
        // A new workflow per call means that running this operation again starts over from the
        // first command, reusing the same command instances and whatever state they hold.
        DorisWorkflow workflow = new DorisWorkflow(in, out, firstCommand);
        workflow.setListener(mListener);
        workflow.execute();
    }

    /* ===========================================================================================
     * Public methods
     * =========================================================================================*/

    public void setListener(DorisWorkflow.DorisWorkflowListener listener) {
        mListener = listener;
    }
}
