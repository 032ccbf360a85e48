package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;

public final class HolderName implements Serializable {

	private static final long serialVersionUID = -6101571967576128277L;

	private static final int NAME_SIZE = 36;

	private final String surname;
	private final String firstNames;

	HolderName(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		surname = primitiveReader.readIsoString(NAME_SIZE);
		firstNames = primitiveReader.readIsoString(NAME_SIZE);
	}

	public String getFirstNames() {
		return firstNames;
	}

	public String getSurname() {
		return surname;
	}

	@Override
	public String toString() {
		return firstNames + " " + surname;
	}

}
