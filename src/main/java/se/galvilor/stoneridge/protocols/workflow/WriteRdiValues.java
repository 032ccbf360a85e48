/*
 * Writes a byte array to one data identifier in a single request. execute first checks that the
 * array plus three bytes of overhead fits ProtocolMessage.MAX_BODY_SIZE, and throws IOException
 * before anything is sent if it does not. Otherwise it sends the values and validates the reply
 * the same way as the single-byte write. A negative response, unexpected service ID or mismatched
 * echoed identifier raises RDIWriteException.
 */
package se.galvilor.stoneridge.protocols.workflow;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import se.galvilor.stoneridge.protocols.DataTypeUtility;
import se.galvilor.stoneridge.protocols.DorisClient;
import se.galvilor.stoneridge.protocols.ProtocolMessage;
import se.galvilor.stoneridge.protocols.ResponseData;

public class WriteRdiValues extends DorisCommand {

    /* ===========================================================================================
     * Constants
     * =========================================================================================*/

    private static final String LOG_CAT = "WriteRdiValues: ";
    private static final byte SID_POSITIVE_RESPONSE = 0x6E;

    /* ===========================================================================================
     * Fields
     * =========================================================================================*/

    private final int rdi;
    private final byte[] values;

    /* ===========================================================================================
     * Init
     * =========================================================================================*/

    public WriteRdiValues(final int rdi, final byte[] values) {
        this.rdi = rdi;
        // The array is kept by reference, so changes the caller makes before execute runs change
        // what is sent.
        this.values = values;
    }

    /* ===========================================================================================
     * DorisCommand methods
     * =========================================================================================*/

    @Override
    public void execute(DorisClient client) throws IOException, WorkflowException {
        boolean isError = false;

        if (Log.isLoggable("sr_protocols", Log.DEBUG)) {
            Log.d("sr_protocols", String.format(LOG_CAT + " RDI#%X=%S", rdi, Arrays.toString(values)));
        }

        // The data field (values plus 3 bytes) must not exceed 255 bytes
        if (values.length + 3 > ProtocolMessage.MAX_BODY_SIZE) {
            // Example: if MAX_BODY_SIZE is 255, an array of 252 values passes (252 + 3 = 255) and
            // one of 253 reaches this throw; a null array fails earlier, when its length is read.
            throw new IOException("Data field exceeded maximum length of 255 bytes");
        }
        else {
            client.writeRDIValues(rdi, values);

            final ResponseData response = client.waitForResponse();
            if (response == null) {
                throw new IOException("No response");
            }

            // Both checks only set isError, so a single RDIWriteException reports any combination
            // of failures for the requested identifier.
            if (response.isNegativeResponse() || response.getSID() != SID_POSITIVE_RESPONSE) {
                isError = true;
            }
            final int responseRdi = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
            if (responseRdi != rdi) {
                isError = true;
            }
            if (isError) {
                final int errorCode = DataTypeUtility.bytesToInt(response.getRawData(), 5, 2);
                throw new RDIWriteException(rdi, errorCode);
            }
        }
    }
}
