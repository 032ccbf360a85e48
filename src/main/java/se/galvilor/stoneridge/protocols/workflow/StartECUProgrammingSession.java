/*
 * Asks the dongle to start an ECU programming session and checks the response directly. No
 * response raises IOException. A negative response, a service ID other than the positive
 * start-session one, or a TRTP byte other than the programming-session value raises LoginException
 * with the code from the two bytes at offset 5.
 */
package se.galvilor.stoneridge.protocols.workflow;

import java.io.IOException;

import se.galvilor.stoneridge.protocols.DataTypeUtility;
import se.galvilor.stoneridge.protocols.DorisClient;
import se.galvilor.stoneridge.protocols.ResponseData;

public class StartECUProgrammingSession extends DorisCommand {

    /* ===========================================================================================
     * Constants
     * =========================================================================================*/

    private static final byte SID_POSITIVE_START_SESSION_RESPONSE = 0x50;
    /**
     * The cast is needed because 0x85 is outside the byte range; it stores -123, which is what
     * byteValue() yields for the same bit pattern.
     */
    private static final byte TRTP_ECU_PROGRAMMING_SESSION = (byte) 0x85;

    /* ===========================================================================================
     * DorisCommand methods
     * =========================================================================================*/

    @Override
    public void execute(DorisClient client) throws IOException, WorkflowException {
        client.startECUProgrammingSession();
        final ResponseData response = client.waitForResponse();
        if (response == null) {
            throw new IOException("No response");
        }
        if (response.isNegativeResponse() ||
                response.getSID() != SID_POSITIVE_START_SESSION_RESPONSE ||
                response.getTRTP().byteValue() != TRTP_ECU_PROGRAMMING_SESSION) {
            final int errorCode = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
            throw new LoginException(errorCode);
        }
    }
}
