/*
 * Finds the overview record in a sequence of records, each starting with a two-byte header. The
 * reader steps from header to header: records of other known types are skipped, and the first
 * matching header is left consumed so that OverviewData.deserialize starts at that record's body.
 */
package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.InputStream;

import se.galvilor.stoneridge.protocols.StringProvider;

public final class VuDataExtractor {

    public static OverviewData extractOverviewData(StringProvider sp, InputStream is, CharsetResolver cr)
            throws IOException, InvalidDataFormatException {

        final PrimitiveReader pr = new PrimitiveReader(sp, is, cr);

        // The stream must be positioned at a record header, and each call
        // consumes records from there.
        if (!skipUntilType(pr, OverviewData.SID_TRTP_HEADER))
            throw new InvalidDataFormatException("Cannot find OverviewData in the binary stream.");

        return OverviewData.deserialize(pr);
    }

    private static boolean skipUntilType(final PrimitiveReader pr, final short sidTrtp)
            throws IOException, InvalidDataFormatException {

        // The search ends with false once available() reports zero.
        while (pr.available() > 0) {

            final short sidtrtpRead = pr.read2BytesInt();

            // The header is already consumed here, so the caller reads the body directly.
            if (sidtrtpRead == sidTrtp) {
                return true;
            } else
                skipByType(pr, sidtrtpRead);
        }

        return false;
    }

    private static void skipByType(PrimitiveReader pr, short sidtrtp) throws IOException, InvalidDataFormatException {

        switch (sidtrtp) {

            case OverviewData.SID_TRTP_HEADER: {

                OverviewData.skip(pr);
                break;
            }

            case ActivitiesData.SID_TRTP_HEADER: {

                ActivitiesData.skip(pr);
                break;
            }
            case EventsAndFaultsData.SID_TRTP_HEADER: {

                EventsAndFaultsData.skip(pr);
                break;
            }
            case DetailedSpeedData.SID_TRTP_HEADER: {

                DetailedSpeedData.skip(pr);
                break;
            }
            case TechnicalData.SID_TRTP_HEADER: {

                TechnicalData.skip(pr);
                break;
            }
            // An unknown header skips nothing, so the next two bytes are read as another header.
            default: {
                break;
            }
        }
    }
}
