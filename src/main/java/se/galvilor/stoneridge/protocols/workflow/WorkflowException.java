/*
 * Checked exception for failed workflow steps that carries an integer error code alongside the
 * usual message and cause. The subclasses pass codes read from dongle responses, and the
 * status-based failures in the Kline and RS232 commands use 0.
 */
package se.galvilor.stoneridge.protocols.workflow;

public class WorkflowException extends Exception {

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final int errorCode;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public WorkflowException(int errorCode) {
        // Every constructor takes an error code, so getErrorCode always returns the value chosen
        // where the exception was thrown.
        super();
        this.errorCode = errorCode;
    }

    public WorkflowException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public WorkflowException(String detailMessage, Throwable throwable, int errorCode) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    public WorkflowException(Throwable throwable, int errorCode) {
        super(throwable);
        this.errorCode = errorCode;
    }


    /* ===========================================================================================
     * Getters / Setters
     * =========================================================================================*/

    public int getErrorCode() {
        return errorCode;
    }
}
