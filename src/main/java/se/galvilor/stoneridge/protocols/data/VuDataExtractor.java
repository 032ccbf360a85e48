package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.InputStream;

import se.galvilor.stoneridge.protocols.StringProvider;

public final class VuDataExtractor {

    public static OverviewData extractOverviewData(StringProvider sp, InputStream is, CharsetResolver cr)
            throws IOException, InvalidDataFormatException {

        final PrimitiveReader pr = new PrimitiveReader(sp, is, cr);

        // 30209 is 0x7601. The stream must be positioned at a record header, and each call
        // consumes records from there.
        if (!skipUntilType(pr, (short) 30209))
            throw new InvalidDataFormatException("Cannot find OverviewData in the binary stream.");

        return OverviewData.deserialize(pr);
    }

    private static boolean skipUntilType(final PrimitiveReader pr, final short sidTrtp)
            throws IOException, InvalidDataFormatException {

        boolean found;

        while (pr.available() > 0) {

            // Reading the header consumes two bytes. On a match the stream is left at the record
            // body, which deserialize expects.
            final short sidtrtpRead = pr.read2BytesInt();

            if (sidtrtpRead == sidTrtp) {
                found = true;
                return found;
            } else
                skipByType(pr, sidtrtpRead);
        }

        found = false;

        return found;
    }

    /**
     * An unrecognised header consumes only its two bytes, so scanning resumes at the next two
     * bytes.
     */
    private static void skipByType(PrimitiveReader pr, short sidtrtp) throws IOException, InvalidDataFormatException {

        switch (sidtrtp) {

            case 30209: {

                OverviewData.skip(pr);
                break;
            }

            case 30210: {

                ActivitiesData.skip(pr);
                break;
            }
            case 30211: {

                EventsAndFaultsData.skip(pr);
                break;
            }
            case 30212: {

                DetailedSpeedData.skip(pr);
                break;
            }
            case 30213: {

                TechnicalData.skip(pr);
                break;
            }
            default: {
                break;
            }
        }
    }
}
