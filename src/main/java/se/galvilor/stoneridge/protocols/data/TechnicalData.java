package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;

public final class TechnicalData implements Serializable {

    private static final long serialVersionUID = 2475852969739391648L;

    public static final short SID_TRTP_HEADER = (short) 0x7605;

    /**
     * Skips 136 fixed bytes, then a count byte, then that many 167-byte records and the 128-byte
     * signature. A count of 2 skips 599 bytes.
     */
    static void skip(final PrimitiveReader pr) throws IOException, InvalidDataFormatException {

        pr.skipBytes(136L);

        final int count = pr.read1BytesInt();

        for (int j = 0; j < count; ++j) {

            pr.skipBytes(167L);
        }
        pr.skipBytes(128L); // signature
    }
}
