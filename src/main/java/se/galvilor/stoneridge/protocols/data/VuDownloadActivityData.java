/*
 * Reads a 4-byte download time, skips an 18-byte card number and then reads a 36-byte
 * code-page-prefixed name, 58 bytes in that order.
 */
package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public final class VuDownloadActivityData implements Serializable {

    private static final long serialVersionUID = -6475153468108004841L;

    private static final int COMPANY_OR_WORKSHOP_NAME_SIZE = 36;
    private static final int FULL_CARD_NUMBER_SIZE = 18;

    private final Date downloadingTime;

    private final String companyOrWorkshopName;

    VuDownloadActivityData(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {

        downloadingTime = primitiveReader.readTimeReal();

        // The card number is consumed only so that the stream position stays aligned for the name
        // that follows.
        primitiveReader.skipBytes(FULL_CARD_NUMBER_SIZE);

        companyOrWorkshopName = primitiveReader.readIsoString(COMPANY_OR_WORKSHOP_NAME_SIZE);

    }

    public Date getDownloadingTime() {

        return downloadingTime;
    }

    public String getCompanyOrWorkshopName() {

        return companyOrWorkshopName;
    }
}
