package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public final class OverviewData implements Serializable {

	private static final long serialVersionUID = 8089240548438561445L;

	private static final int VU_CERTIFICATE_SIZE = 194;
	private static final int MEMBER_STATE_CERTIFICATE_SIZE = 194;
	private static final int VEHICLE_ID_NUMBER_SIZE = 17;
	private static final int MAX_NO_OF_LOCKS = 20;
	private static final int MAX_NO_OF_CONTROLS = 20;
	private static final int COMPANY_LOCK_DATA_SIZE = 98;
	private static final int CONTROL_ACTIVITY_DATA_SIZE = 31;
	private static final int DATA_SIZE_BEFORE_COMPANY_LOCKS_DATA = 491;

	public static final short SID_TRTP_HEADER = (short) 0x7601;
	public static final int MAX_SIZE = DATA_SIZE_BEFORE_COMPANY_LOCKS_DATA + 1 + MAX_NO_OF_LOCKS * COMPANY_LOCK_DATA_SIZE + 1 + MAX_NO_OF_CONTROLS * CONTROL_ACTIVITY_DATA_SIZE + 128; // 3201

	static OverviewData deserialize(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		return new OverviewData(primitiveReader);
	}

	static void skip(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		primitiveReader.skipBytes(DATA_SIZE_BEFORE_COMPANY_LOCKS_DATA);
		
		int i;
		int j = primitiveReader.read1BytesInt(); // noOfCompaniesLocks
		for (i = 0; i < j; i++) {
			primitiveReader.skipBytes(COMPANY_LOCK_DATA_SIZE);
		}
		j = primitiveReader.read1BytesInt(); // noOfControlActivityRecords
		for (i = 0; i < j; i++) {
			primitiveReader.skipBytes(CONTROL_ACTIVITY_DATA_SIZE);
		}
		primitiveReader.skipBytes(128); // signature
	}

	private final String vehicleIdentificationNumber;
	private final VehicleRegistrationIdentification vehicleRegistrationIdentification;
	private final Date currentDateTime;
	private final VuDownloadablePeriod vuDownloadablePeriod;
	private final CardSlotsStatus cardSlotsStatus;
	private final VuDownloadActivityData vuDownloadActivityData;

	OverviewData(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {
		primitiveReader.skipBytes(MEMBER_STATE_CERTIFICATE_SIZE); // memberStateCertificate
		primitiveReader.skipBytes(VU_CERTIFICATE_SIZE); // vuCertificate

		// Actual data
		vehicleIdentificationNumber = primitiveReader.readIA5String(VEHICLE_ID_NUMBER_SIZE);
		vehicleRegistrationIdentification = new VehicleRegistrationIdentification(primitiveReader);
		currentDateTime = primitiveReader.readTimeReal();
		vuDownloadablePeriod = new VuDownloadablePeriod(primitiveReader);
		cardSlotsStatus = primitiveReader.readCardSlotsStatus();
		vuDownloadActivityData = new VuDownloadActivityData(primitiveReader);

		int i;
		int j = primitiveReader.read1BytesInt(); // noOfCompaniesLocks
		for (i = 0; i < j; i++) { // companyLocksData[i]
			primitiveReader.skipBytes(COMPANY_LOCK_DATA_SIZE);
		}
		
		j = primitiveReader.read1BytesInt(); // noOfControlActivityRecords
		for (i = 0; i < j; i++) { // controlActivityDataRecords[i]
			primitiveReader.skipBytes(CONTROL_ACTIVITY_DATA_SIZE);
		}

		// sig 128
		primitiveReader.skipBytes(128);
		primitiveReader.assertEnd();
	}

	public String getVehicleIdentificationNumber() {
		return vehicleIdentificationNumber;
	}

	public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
		return vehicleRegistrationIdentification;
	}

	public Date getCurrentDateTime() {
		return currentDateTime;
	}

	public VuDownloadablePeriod getVuDownloadablePeriod() {
		return vuDownloadablePeriod;
	}

	public CardSlotsStatus getCardSlotsStatus() {
		return cardSlotsStatus;
	}

	public VuDownloadActivityData getVuDownloadActivityData() {
		return vuDownloadActivityData;
	}

}
