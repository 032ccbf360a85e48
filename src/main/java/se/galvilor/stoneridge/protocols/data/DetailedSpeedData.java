package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;

public final class DetailedSpeedData implements Serializable {

	private static final long serialVersionUID = -4105885110325828727L;

	public static final short SID_TRTP_HEADER = (short) 0x7604;

	static void skip(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		int i;
		int n = primitiveReader.read2BytesInt();
		for (i = 0; i < n; i++) { // DetailedSpeedBlock
			primitiveReader.skipBytes(64);
			// time 4
			// speedCount 60
		}
		primitiveReader.skipBytes(128); // signature
	}

}
