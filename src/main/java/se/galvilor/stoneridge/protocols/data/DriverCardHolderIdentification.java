package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;

public class DriverCardHolderIdentification implements Serializable {

	private static final long serialVersionUID = 7819591901264567336L;

	private final HolderName cardHolderName;
	private final Datef cardHolderBirthDate;
	private final String cardHolderPreferredLanguage;

	public DriverCardHolderIdentification(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		cardHolderName = new HolderName(primitiveReader);
		cardHolderBirthDate = primitiveReader.readDatefAsBCD();
		cardHolderPreferredLanguage = primitiveReader.readIA5String(2);
	}

	public HolderName getCardHolderName() {
		return cardHolderName;
	}

	public Datef getCardHolderBirthDate() {
		return cardHolderBirthDate;
	}

	public String getCardHolderPreferredLanguage() {
		return cardHolderPreferredLanguage;
	}

}
