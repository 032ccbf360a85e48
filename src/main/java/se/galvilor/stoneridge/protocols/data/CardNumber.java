package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;

public final class CardNumber implements Serializable {

	private static final long serialVersionUID = -4009378277277934516L;

	private final String holderID;
	private final String consecutiveIndex;
	private final String replacementIndex;
	private final String renewalIndex;

	private final String stringRepresentation;

	CardNumber(PrimitiveReader primitiveReader, EquipmentType cardType) throws IOException, InvalidDataFormatException {
		switch (cardType.getCode()) {
			case EquipmentType.EQUIP_TYPE_DRIVER:
				holderID = primitiveReader.readIA5String(14);
				consecutiveIndex = null;
				replacementIndex = primitiveReader.readIA5String(1);
				renewalIndex = primitiveReader.readIA5String(1);
				stringRepresentation = holderID + replacementIndex + renewalIndex;
				break;
			case EquipmentType.EQUIP_TYPE_CONTROL:
			case EquipmentType.EQUIP_TYPE_COMPANY:
			case EquipmentType.EQUIP_TYPE_WORKSHOP:
			case EquipmentType.EQUIP_TYPE_MANUFACTURING:
			case EquipmentType.EQUIP_TYPE_VU:
			case EquipmentType.EQUIP_TYPE_MOTION_SENSOR:
				holderID = primitiveReader.readIA5String(13);
				consecutiveIndex = primitiveReader.readIA5String(1);
				replacementIndex = primitiveReader.readIA5String(1);
				renewalIndex = primitiveReader.readIA5String(1);
				stringRepresentation = holderID + consecutiveIndex + replacementIndex + renewalIndex;
				break;
			default:
				// 16 bytes
				primitiveReader.skipBytes(16);
				holderID = null;
				consecutiveIndex = null;
				replacementIndex = null;
				renewalIndex = null;
				stringRepresentation = null;
		}
	}

	public String getHolderID() {
		return holderID;
	}

	public String getConsecutiveIndex() {
		return consecutiveIndex;
	}

	public String getReplacementIndex() {
		return replacementIndex;
	}

	public String getRenewalIndex() {
		return renewalIndex;
	}

	@Override
	public String toString() {
		return stringRepresentation;
	}

}
