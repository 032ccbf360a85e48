package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public class CardIdentification implements Serializable {

	private static final long serialVersionUID = 4495562732265677987L;

	private final NationNumeric cardIssuingMemberState;
	private final CardNumber cardNumber;
	private final String cardIssuingAuthorityName;
	private final Date cardIssueDate;
	private final Date cardValidityBegin;
	private final Date cardExpiryDate;

	CardIdentification(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		cardIssuingMemberState = primitiveReader.readNationNumeric();
		cardNumber = new CardNumber(primitiveReader, new EquipmentType(EquipmentType.EQUIP_TYPE_DRIVER, null));
		cardIssuingAuthorityName = primitiveReader.readIsoString(36);
		cardIssueDate = primitiveReader.readTimeReal();
		cardValidityBegin = primitiveReader.readTimeReal();
		cardExpiryDate = primitiveReader.readTimeReal();
	}

	public NationNumeric getCardIssuingMemberState() {
		return cardIssuingMemberState;
	}

	public CardNumber getCardNumber() {
		return cardNumber;
	}

	public String getCardIssuingAuthorityName() {
		return cardIssuingAuthorityName;
	}

	public Date getCardIssueDate() {
		return cardIssueDate;
	}

	public Date getCardValidityBegin() {
		return cardValidityBegin;
	}

	public Date getCardExpiryDate() {
		return cardExpiryDate;
	}

}
