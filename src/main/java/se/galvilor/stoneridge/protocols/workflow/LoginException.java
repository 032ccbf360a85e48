/*
 * Signals that a security-access or programming-session step received a failing response, and
 * carries the error code read from that response.
 */
package se.galvilor.stoneridge.protocols.workflow;

public class LoginException extends WorkflowException {

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public LoginException(int errorCode) {
        super(errorCode);
    }
}
