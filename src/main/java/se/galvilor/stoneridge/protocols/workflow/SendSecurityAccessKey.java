/*
 * Computes a two-byte key from a previously supplied seed and sends it to the dongle. setSeed must
 * run before execute. execute derives the key through the stage methods and sends it, then raises
 * IOException on no response or LoginException on a negative response or unexpected service ID.
 * setSeed's parameters match SeedListener.onSeedReceived, so the seed can be passed in from an
 * earlier RequestSecurityAccessSeed step.
 */
package se.galvilor.stoneridge.protocols.workflow;

import java.io.IOException;

import se.galvilor.stoneridge.protocols.DataTypeUtility;
import se.galvilor.stoneridge.protocols.DorisClient;
import se.galvilor.stoneridge.protocols.ResponseData;

public class SendSecurityAccessKey extends DorisCommand {

    /* ===========================================================================================
     * Constants
     * =========================================================================================*/

    private static final byte SID_POSITIVE_RESPONSE = 0x67;

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private byte seedHigh;
    private byte seedLow;
    private byte keyHigh;
    private byte keyLow;

    /* ===========================================================================================
     * Public methods
     * =========================================================================================*/

    public void setSeed(byte seedHigh, byte seedLow) {
        this.seedHigh = seedHigh;
        this.seedLow = seedLow;
    }

    /* ===========================================================================================
     * DorisCommand methods
     * =========================================================================================*/

    @Override
    public void execute(DorisClient client) throws IOException, WorkflowException {
        calculateKey();
        client.sendSecurityAccessKey(keyHigh, keyLow);
        final ResponseData response = client.waitForResponse();
        if (response == null) {
            throw new IOException("No response");
        }
        if (response.isNegativeResponse() || response.getSID() != SID_POSITIVE_RESPONSE) {
            final int errorCode = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
            throw new LoginException(errorCode);
        }
    }

    /* ===========================================================================================
     * Private methods
     * =========================================================================================*/

    private void calculateKey() {
        // Example: if stage0 yields 0x1234 (4660), stage1 gives 4660 × 0xAB = 796860, and stage2
        // gives 796860 mod 0x763D = 9866 (0x268A). XOR with 0x8901 then gives 0xAF8B, so keyHigh
        // is 0xAF and keyLow is 0x8B.
        final int key = stage2() ^ 0x8901;
        // For a non-negative stage2, which stays below 0x763D, the XOR result fits in 16 bits, so
        // these two byte casts keep every bit of the key.
        keyHigh = (byte) (key >> 8);
        keyLow = (byte) key;
    }

    private int stage0() {
        return DataTypeUtility.bytesToInt(new byte[]{seedHigh, seedLow}, 0, 2);
    }

    private int stage1() {
        // A stage0 value up to 0xFFFF times 0xAB is about 11.2 million, far below int overflow.
        return stage0() * 0xAB;
    }

    private int stage2() {
        return stage1() % 0x763D;
    }
}
