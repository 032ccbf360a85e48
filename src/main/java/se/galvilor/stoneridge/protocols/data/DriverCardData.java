package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import se.galvilor.stoneridge.protocols.StringProvider;

public final class DriverCardData implements Serializable {
	
	private static final long serialVersionUID = 6746675651494376175L;

	private static final int EF_IDENTIFICATION_TAG = 0x052000;

	public static DriverCardData deserialize(final StringProvider stringProvider, final InputStream in, final CharsetResolver charsetResolver) throws IOException, InvalidDataFormatException {
		return new DriverCardData(new PrimitiveReader(stringProvider, in, charsetResolver));
	}

	private final CardIdentification cardIdentification;
	private final DriverCardHolderIdentification driverCardHolderIdentification;

	DriverCardData(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		CardIdentification cardIdentification = null;
		DriverCardHolderIdentification driverCardHolderIdentification = null;

		while (primitiveReader.available() > 0) {
			final int tag = primitiveReader.read3BytesInt();
			final int length = primitiveReader.read2BytesInt();
			if (tag == EF_IDENTIFICATION_TAG) {
				cardIdentification = new CardIdentification(primitiveReader);
				driverCardHolderIdentification = new DriverCardHolderIdentification(primitiveReader);
			} else {
				primitiveReader.skipBytes(length);
			}
		}

		this.cardIdentification = cardIdentification;
		this.driverCardHolderIdentification = driverCardHolderIdentification;
	}

	public CardIdentification getCardIdentification() {
		return cardIdentification;
	}

	public DriverCardHolderIdentification getDriverCardHolderIdentification() {
		return driverCardHolderIdentification;
	}

}
