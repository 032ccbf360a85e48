package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;

public final class ActivitiesData implements Serializable {

	private static final long serialVersionUID = -5869931760445189852L;

	public static final short SID_TRTP_HEADER = (short) 0x7602;

	static void skip(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		primitiveReader.skipBytes(7); // dateOfDay (4), odometerValueMidnight (3)

		int i;
		int n = primitiveReader.read2BytesInt();
		for (i = 0; i < n; i++) { // vuKeyRecord
			primitiveReader.skipBytes(129);
		}

		n = primitiveReader.read2BytesInt();
		for (i = 0; i < n; i++) { // vuManufacturerCodeRecords
			primitiveReader.skipBytes(2);
		}

		n = primitiveReader.read1BytesInt();
		for (i = 0; i < n; i++) { // manufacturerDiagnosticRecords
			primitiveReader.skipBytes(28);
		}

		n = primitiveReader.read2BytesInt();
		for (i = 0; i < n; i++) { // vuCompanyLocksRecords
			primitiveReader.skipBytes(5);
		}
		primitiveReader.skipBytes(128); // signature
	}

}
