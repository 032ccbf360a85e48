/*
 * Requests the security-access seed from the dongle and hands its two bytes to a SeedListener.
 * execute blocks for the response; no response raises IOException. A negative response or a
 * service ID other than the positive one raises LoginException with the code from the two bytes at
 * offset 5. On success the listener is called before execute returns, so it can prepare a later
 * command in the chain, such as SendSecurityAccessKey.
 */
package se.galvilor.stoneridge.protocols.workflow;

import java.io.IOException;

import se.galvilor.stoneridge.protocols.DataTypeUtility;
import se.galvilor.stoneridge.protocols.DorisClient;
import se.galvilor.stoneridge.protocols.ResponseData;

public class RequestSecurityAccessSeed extends DorisCommand {

    /* ===========================================================================================
     * Constants
     * =========================================================================================*/

    private static final byte SID_POSITIVE_RESPONSE = 0x67;
    private static final int RESPONSE_LENGTH = 9;

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final SeedListener listener;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public RequestSecurityAccessSeed(final SeedListener listener) {
        // Required because execute calls the listener on every successful response.
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        this.listener = listener;
    }

    /* ===========================================================================================
     * DorisCommand methods
     * =========================================================================================*/

    @Override
    public void execute(DorisClient client) throws IOException, WorkflowException {
        client.requestSecurityAccessSeed();
        final ResponseData response = client.waitForResponse();
        if (response == null) {
            throw new IOException("No response");
        }
        if (response.isNegativeResponse() || response.getSID() != SID_POSITIVE_RESPONSE) {
            final int errorCode = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
            throw new LoginException(errorCode);
        }
        // The seed occupies raw bytes 6 and 7 and is passed high byte first; a raw array shorter
        // than eight bytes makes this throw ArrayIndexOutOfBoundsException.
        final byte seedHigh = response.getRawData()[6];
        final byte seedLow = response.getRawData()[7];
        listener.onSeedReceived(seedHigh, seedLow);
    }

    /* ===========================================================================================
     * Inner classes
     * =========================================================================================*/

    public interface SeedListener {

        void onSeedReceived(byte high, byte low);
    }
}
