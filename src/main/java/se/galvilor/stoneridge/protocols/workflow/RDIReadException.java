/*
 * Thrown when reading a data identifier value fails; it pairs the inherited error code with the
 * identifier that was requested, so a handler can tell which read failed.
 */
package se.galvilor.stoneridge.protocols.workflow;

public class RDIReadException extends WorkflowException {

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final int rdi;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public RDIReadException(int rdi, int errorCode) {
        super(errorCode);
        // Stores the requested identifier, not the one echoed in the response, which differs when
        // the mismatch is what caused the error.
        this.rdi = rdi;
    }

    /* ===========================================================================================
     * Getters / Setters
     * =========================================================================================*/

    public int getRdi() {
        return rdi;
    }
}
