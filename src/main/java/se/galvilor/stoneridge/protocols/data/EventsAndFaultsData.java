package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;

public final class EventsAndFaultsData implements Serializable {

	private static final long serialVersionUID = 3794100299833303729L;

	public static final short SID_TRTP_HEADER = (short) 0x7603;

	static void skip(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		int i;
		int n;

		n = primitiveReader.read1BytesInt();
		for (i = 0; i < n; i++) { // vuFaultData
			primitiveReader.skipBytes(82);
		}

		n = primitiveReader.read1BytesInt();
		for (i = 0; i < n; i++) { // vuEventData
			// 2+3+1+50+4+1+14+4+4 = 83
			primitiveReader.skipBytes(83);
		}
		
		// vuOverSpeedingControlData 9
		// 4+3+1+1 = 9
		primitiveReader.skipBytes(9);

		n = primitiveReader.read1BytesInt();
		for (i = 0; i < n; i++) { // vuOverSpeedingEventData
			// 2+3+1+1+8+2+12+2 = 31
			primitiveReader.skipBytes(31);
		}
		
		n = primitiveReader.read1BytesInt();
		for (i = 0; i < n; i++) { // vuTimeAdjustmentData
			// 4+1+14+12+2+65 = 98
			primitiveReader.skipBytes(98);
		}
		primitiveReader.skipBytes(128); // signature
	}
}
