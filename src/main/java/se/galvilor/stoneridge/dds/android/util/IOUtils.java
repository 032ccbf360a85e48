/*
 * Drains an InputStream into memory and decodes it as UTF-8.
 */
package se.galvilor.stoneridge.dds.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.galvilor.stoneridge.dds.android.Constants;

public final class IOUtils {

    private IOUtils() {}

    /**
     * Reads the stream to its end as UTF-8 text. The caller closes the stream.
     */
    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[Constants.DEFAULT_BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding only after the whole stream is read keeps multi-byte characters intact when
        // they straddle two reads.
        return out.toString("UTF-8");
    }
}
