/*
 * Reads two 4-byte times, first the start of the downloadable period and then its end, for 8 bytes
 * in all.
 */
package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public final class VuDownloadablePeriod implements Serializable {

    private static final long serialVersionUID = 3923687600401420645L;

    private final Date downloadablePeriodMin;
    private final Date downloadablePeriodMax;

    VuDownloadablePeriod(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {

        downloadablePeriodMin = primitiveReader.readTimeReal();
        downloadablePeriodMax = primitiveReader.readTimeReal();
    }

    public Date getDownloadablePeriodMin() {

        return downloadablePeriodMin;
    }

    public Date getDownloadablePeriodMax() {

        return downloadablePeriodMax;
    }

    @Override
    public String toString() {

        // Prints both ends as GMT text inside braces, with the start first and the end second.
        return "{" + downloadablePeriodMin.toGMTString() + " - " + downloadablePeriodMax.toGMTString() + "}";
    }
}
