package se.galvilor.stoneridge.protocols;

/**
 * Every request is laid out as header 0x80, receiver, sender, length, SID, data bytes and a
 * trailing checksum. The length byte counts the SID plus the data bytes. Each hard-coded checksum
 * equals the low byte of the sum of all preceding bytes, so any edit to a constant frame needs its
 * checksum recomputed.
 */
public final class RequestMessage extends ProtocolMessage {

	/*
	 * Baud rate identifiers used in the baud rate change request.
	 */
	public static final byte BAUD_RATE_9600 = 0x01;
	public static final byte BAUD_RATE_19200 = 0x02;
	public static final byte BAUD_RATE_38400 = 0x03;
	public static final byte BAUD_RATE_57600 = 0x04;
	public static final byte BAUD_RATE_115200 = 0x05;

	/*
	 * Service Identifiers (SID):
	 */
	/*
	 * The SIDs for Doris messages.
	 * <HEADER> 0xF0 0xF0 <LENGTH> <SID> <data> <Checksum>
	 */
	private static final byte SID_KLINE_CTRL_REQ = 0x00;
	private static final byte SID_RS232_CTRL_REQ = 0x01;
	private static final byte SID_DORIS_CYCLIC_REQ = 0x02;
	private static final byte SID_DORIS_INFO_REQ = 0x03;
	private static final byte SID_BAUD_RATE = (byte)0x87;
	
	/*
	 * The following message IDs are all used by KWP2000.
	 */
	/* Session 1 */
	private static final byte SID_START_REQ = (byte)0x81;
	private static final byte SID_DIAG_REQ  = (byte)0x10;
	private static final byte SID_STOP_COM_REQ = (byte)0x82;
	private static final byte SID_READ_DATA_BY_IDENTIFIER = (byte)0x22;
	private static final byte SID_TRANS_EXIT_REQ = (byte)0x37;
	private static final byte SID_SYSTEM_SUPPLIER_SECURITY = (byte)0x27;
	
	/*
	 * SID used to acknowledge a received sub message.
	 */
	private static final byte SID_SUBMSG_ACK = (byte)0x83;
	
	/*
	 * Upload and data transfer related messages
	 */
	private static final byte SID_UPLD_REQ = (byte)0x35;
	private static final byte SID_DATA_REQ = (byte)0x36;
	private static final byte SID_WRITE_DATA_BY_IDENTIFIER = (byte)0x2E;
	
	/**
	 * Unlike the other frames this one starts with 0x81 and has no length byte, so it is one byte
	 * shorter. Its checksum 0xE0 is the sum 0x2E0 truncated.
	 */
	private static final byte[] START_COMMUNICATION = {
		(byte)0x81, // Header
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		SID_START_REQ, // START_REQ 0x81
		(byte)0xE0, // Checksum
	};

	/**
	 * Worked checksum: 0x80+0xEE+0xF0+0x02+0x10+0x81 = 0x2F1, whose low byte is 0xF1.
	 */
	private static final byte[] START_DIAGNOSTIC_SESSION = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		(byte)0x02, // Length 2
		SID_DIAG_REQ,  // Diagnostic services initiation (Response 0x50)
		(byte)0x81, // Start Diagnostic Session
		(byte)0xF1, // Checksum
	};
	
	/**
	 * Baud rate change request. The baud rate byte is one of the
	 * BAUD_RATE_ constants and is filled in by fillBaudRateChangeRequest.
	 */
	private static final byte[] BAUD_RATE_CHANGE_TEMPLATE = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		(byte)0x04, // Length 4
		SID_BAUD_RATE,  // (Response = 0xC7)
		(byte)0x01, // Mode = 1
		(byte)0x01, // Parameter
		(byte)0x00, // BaudRate, filled in
		(byte)0x00  // Checksum
	};

	/** 
	 * Baud change request to Transition before changing the internal Baud rate of Doris.
	 */
	private static final byte[] TRANSITION_BAUD_RATE = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		(byte)0x03, // Length 3
		SID_BAUD_RATE,  // (Response = 0xC7)
		0x02,
		0x03,
		(byte)0xED, // Checksum
	};
	
	/**
	 * Length 10 is the SID plus the nine bytes after it. The four 0xFF bytes alone add 0x3FC to
	 * the sum 0x699 behind checksum 0x99.
	 */
	private static final byte[] UPLOAD = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x0A, 		// Length 10 Bytes
		SID_UPLD_REQ, // Sid Upload
		(byte)0x00, 
		0x00, 
		0x00, 
		0x00, 
		0x00,
		(byte)0xFF, 
		(byte)0xFF, 
		(byte)0xFF, 
		(byte)0xFF,
		(byte)0x99};  // Checksum
	
	/*
	 * #############################
	 * Non-customized requests
	 * #############################
	 */
	/**
	 * <SID> <DataRecordID>.
	 */
 	private static final byte[] OVERVIEW_DATA_REQUEST = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x02, 		// Length 2 Bytes
		SID_DATA_REQ, // Sid Data Request
		0x01, 		// 0x01 = OverviewID
		(byte)0x97, // Checksum
	};
	
	/**
	 * Request at specified date
	 * <SID> <DataRecordID> <(4Bytes) Datetime> <Checksum>.
	 */
	private static final byte[] ACTIVITIES_DATA_REQUEST_TEMPLATE = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x06, 		// Length 6 Bytes
		SID_DATA_REQ, // Sid Data Request
		0x02, 		// 0x02 = ActivitesID
		0x00, // value of 1st ..
		0x00, // byte of datein hex.
		0x00,
		0x00, // ...4th byte of date in hex.
		0x00, // need to calculate checksum after adding date
	};
	
	/**
	 * In order to request Events & Faults data:
	 * <SID> <DataRecordID> <Checksum>.
	 */
	private static final byte[] EVENTS_AND_FAULTS_DATA_REQUEST = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x02, 		// Length 2 Bytes
		SID_DATA_REQ, // Sid Data Request
		0x03, 		// 0x03 = Events And Faults ID
		(byte)0x99  // Checksum
	};

	/**
	 * In order to request Detailed Speed Data:
	 * <SID> <DataRecordID> <Checksum>.
	 */
	private static final byte[] DETAILED_SPEED_DATA_REQUEST = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x02, 		// Length 2 Bytes
		SID_DATA_REQ, // Sid Data Request
		0x04, 		// 0x04 = Speed Data ID
		(byte)0x9A  // Checksum
	};
	
	/**
	 * In order to request Technical Data:
	 * <SID> <DataRecordID> <Checksum>.
	 */
	private static final byte[] TECHNICAL_DATA_REQUEST = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x02, 		// Length 2 Bytes
		SID_DATA_REQ, // Sid Data Request
		0x05, 		// 0x05 = Technical data ID
		(byte)0x9B  // Checksum
	};
	
	/**
	 * In order to request Card Data:
	 * <SID> <DataRecordID> <Checksum>.
	 */
	private static final byte[] CARD_DATA_REQUEST = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x02, 		// Length 2 Bytes
		SID_DATA_REQ, // Sid Data Request
		0x06, 		// 0x06 = Card data ID
		(byte)0x9C  // Checksum
	};
	
	/**
	 * In order to request Internal Diagnostic Data:
	 * <SID> <DataRecordID> <Checksum>.
	 */
	private static final byte[] INTERNAL_DIAGNOSTICS_DATA_REQUEST = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x02, 		// Length 2 Bytes
		SID_DATA_REQ, // Sid Data Request
		0x15, 		// 0x15 = Internal Diagnostic ID
		(byte)0xAB  // Checksum
	};
	
	/**
	 * In order to exit “Upload mode”:
	 * <SID_TRANS_EXIT_REQ> <Checksum>
	 */
	private static final byte[] TRANSFER_EXIT_REQUEST = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x01,		// Length
		SID_TRANS_EXIT_REQ, // Transfer Exit Request SID
		(byte)0x96  // CheckSum
	};

	/**
	 * Stop communication request.
	 * <SID_STOP_COM_REQ> <Checksum>
	 */
	private static final byte[] STOP_COMMUNICATION_REQUEST = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x01,		// Length
		SID_STOP_COM_REQ, // Communication Stop
		(byte)0xE1  // CheckSum
	};

	/**
	 * Acknowledges a received sub message:
	 * <HEADER> <LENGTH> <SID_SUBMSG_ACK> <data> <Checksum>
	 */
	private static final byte[] ACKNOWLEDGE_SUBMESSAGE_TEMPLATE = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x00,		// Length - has to be filled in 
		SID_SUBMSG_ACK, 
		0x00,		// Checksum
	};
	
	/*
	 * #############################
	 * Doris KWP part
	 * #############################
	 */
	/*
	 * Messages common to Doris
	 */
	private static final byte[] DORIS_KLINE_CTRL_START = {
		(byte)0x80, // Header
		(byte)0xF0, // Receiver - Doris
		(byte)0xF0, // Sender - Tester
		0x02,		// Length 2
		SID_KLINE_CTRL_REQ,		// KLINE_CTRL
		0x01,		// Mode is Start
		0x63,		// CheckSum
	};

	/**
	 * Doris frames are addressed to receiver 0xF0 instead of 0xEE. The Start and Stop variants
	 * differ only in the mode byte, so their checksums differ by exactly one.
	 */
	private static final byte[] DORIS_KLINE_CTRL_STOP = {
		(byte)0x80, // Header
		(byte)0xF0, // Receiver - Doris
		(byte)0xF0, // Sender - Tester
		0x02,		// Length 2
		SID_KLINE_CTRL_REQ,		// KLINE_CTRL
		0x00,		// Mode is Stop
		0x62,		// CheckSum
	};
	
	private static final byte[] DORIS_RS232_CTRL_START = {
		(byte)0x80, // Header
		(byte)0xF0, // Receiver - Doris
		(byte)0xF0, // Sender - Tester
		0x02,		// Length 2
		SID_RS232_CTRL_REQ,		// RS232_CTRL
		0x01,		// Mode is Start
		0x64,		// CheckSum
	};
	
	private static final byte[] DORIS_RS232_CTRL_STOP = {
		(byte)0x80, // Header
		(byte)0xF0, // Receiver - Doris
		(byte)0xF0, // Sender - Tester
		0x02,		// Length 2
		SID_RS232_CTRL_REQ,		// RS232_CTRL
		0x00,		// Mode is Stop
		0x63,		// CheckSum
	};

	/**
	 * Enter ECU Programming session
	 */
	private static final byte[] ECU_PROGRAMMING_SESSION = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x02,		// Length 2
		SID_DIAG_REQ,

		(byte)0x85, // ECU Programming Session

		(byte)0xF5  // CheckSum
	};

	private static final byte[] SECURITY_ACCESS_REQUEST_SEED_SYSTEM_SUPPLIER = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x02,		// Length 2
		SID_SYSTEM_SUPPLIER_SECURITY,
		0x61, // Request Seed
		(byte)0xE8  // CheckSum
	};
	/**
	 * The key bytes and the checksum are written by fillSecurityAccessSendKey. This array is only
	 * ever copied, never returned as is.
	 */
	private static final byte[] SECURITY_ACCESS_SEND_KEY = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x04,		// Length 4
		SID_SYSTEM_SUPPLIER_SECURITY,
		0x62, 		// Send Key
		0x00, 		// MSB
		0x00,		// LSB
		0x00, 		// CheckSum
	};

	/**
	 * In order to get the Doris Software & Info Data:
	 * <SID> <InfoIndex> <Checksum>.
	 */
	private static final byte[] DORIS_INFO_TEMPLATE = {
		(byte)0x80, // Header
		(byte)0xF0, // Receiver - Doris
		(byte)0xF0, // Sender - Tester
		0x02,		// Length 2
		SID_DORIS_INFO_REQ,
		0x00,		// InfoIndex
		0x00,		// CheckSum
	};
	
	/**
	 * In order to send the Doris K Line Cyclic Request:
	 * <SID> <DataId> <Checksum>.
	 */
	private static final byte[] DORIS_KLINE_CYCLIC_TEMPLATE = {
		(byte)0x80, // Header
		(byte)0xF0, // Receiver - Doris
		(byte)0xF0, // Sender - Tester
		0x03,		// Length 3
		SID_DORIS_CYCLIC_REQ,
		0x00,		// DataId - MSB
		0x00,		// DataId - LSB
		0x00,		// CheckSum
	};

	// Read Data By Identifier request on the K-Line.
	private static final byte[] KLINE_READ_DATA_BY_IDENTIFIER_TEMPLATE = {
		(byte)0x80, // Header, Physical Addressing
		(byte)0xEE, // Receiver - System supplier
		(byte)0xF0, // Sender - Tester
		0x03,		// Length 3
		SID_READ_DATA_BY_IDENTIFIER,

		0x00, 		// DataId - Read Data By Id
		0x00, 		// DataId - Read Data By Id
		
		0x00, 		// CheckSum
	};

	/**
	 * Nine bytes long. The single-value fill puts the value at index 7 and the checksum at index
	 * 8. The array fill rewrites the length byte and can extend past these nine bytes.
	 */
	private static final byte[] KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE = {
		(byte)0x80, 	// Header, Physical Addressing
		(byte)0xEE, 	// Receiver - System Supplier
		(byte)0xF0, 	// Sender - Tester
		0x04,		// Length 4
		SID_WRITE_DATA_BY_IDENTIFIER,

		0x00, 		// DataId
		0x00, 		// DataId
		0x00, 		// Value
		
		0x00, 		// CheckSum
	};
	
	/**
	 * Only static members are used, so no instances are created.
	 */
	private RequestMessage() {
	}
	
	/**
	 * Returns the shared constant array itself, as do the other get methods here. Writing into the
	 * result changes every later request of that kind.
	 */
	public static byte[] getStartCommunicationRequest() {
		return RequestMessage.START_COMMUNICATION;
	}

	public static byte[] getStartDiagnosticSessionRequest() {
		return RequestMessage.START_DIAGNOSTIC_SESSION;
	}

	public static byte[] getUploadRequest() {
		return RequestMessage.UPLOAD;
	}

	public static byte[] getOverviewDataRequest() {
		return RequestMessage.OVERVIEW_DATA_REQUEST;
	}
	
	/**
	 * Writes an 11-byte frame at offset, so output needs at least offset + 11 bytes. The date goes
	 * high byte first into indexes 6 to 9; 0x12345678 becomes 12 34 56 78. The checksum covers the
	 * first 10 bytes, and 11 is returned.
	 */
	public static int fillActivitiesRequest(int date, byte[] output, int offset) {
		System.arraycopy(RequestMessage.ACTIVITIES_DATA_REQUEST_TEMPLATE, 0, 
				output, offset, RequestMessage.ACTIVITIES_DATA_REQUEST_TEMPLATE.length);
		
		// Fill in the date...
		final int DATA_OFFSET = offset + 6;
		output[DATA_OFFSET] = (byte)(date >>> 24); // MSB
		output[DATA_OFFSET + 1] = (byte)(date >>> 16);
		output[DATA_OFFSET + 2] = (byte)(date >>> 8);
		output[DATA_OFFSET + 3] = (byte)date; // LSB

		// ...and calculate the checksum
		output[ACTIVITIES_DATA_REQUEST_TEMPLATE.length + offset - 1] =
				ProtocolMessage.calculateChecksum(output, offset, ACTIVITIES_DATA_REQUEST_TEMPLATE.length - 1);
		
		return RequestMessage.ACTIVITIES_DATA_REQUEST_TEMPLATE.length;
	}
	
	/**
	 * Writes 9 bytes with baudRate at index 7. The byte is not checked, so any value, not only a
	 * BAUD_RATE_ constant, is sent with a matching checksum. Returns 9.
	 */
	public static int fillBaudRateChangeRequest(byte baudRate, 
			byte[] output, int offset) {
		System.arraycopy(RequestMessage.BAUD_RATE_CHANGE_TEMPLATE, 0, 
				output, offset, RequestMessage.BAUD_RATE_CHANGE_TEMPLATE.length);
		
		// Fill in the baud rate...
		final int RATE_BYTE_OFFSET = offset + 7;
		output[RATE_BYTE_OFFSET] = baudRate;

		// ...and calculate the checksum
		output[BAUD_RATE_CHANGE_TEMPLATE.length + offset - 1] =
				ProtocolMessage.calculateChecksum(output, offset, BAUD_RATE_CHANGE_TEMPLATE.length - 1);
		
		return RequestMessage.BAUD_RATE_CHANGE_TEMPLATE.length;
	}

	public static byte[] getStartECUProgrammingSession() {
		return RequestMessage.ECU_PROGRAMMING_SESSION;
	}

	public static byte[] getSecurityAccessRequestSeedSystemSupplier() {
		return RequestMessage.SECURITY_ACCESS_REQUEST_SEED_SYSTEM_SUPPLIER;
	}
	
	public static byte[] getTransitionBaudRateRequest() {
		return RequestMessage.TRANSITION_BAUD_RATE;
	}
	
	public static byte[] getEventsAndFaultsDataRequest() {
		return RequestMessage.EVENTS_AND_FAULTS_DATA_REQUEST;
	}
	
	public static byte[] getDetailedSpeedDataRequest() {
		return RequestMessage.DETAILED_SPEED_DATA_REQUEST;
	}

	public static byte[] getTechnicalDataRequest() {
		return RequestMessage.TECHNICAL_DATA_REQUEST;
	}

	public static byte[] getCardDataRequest() {
		return RequestMessage.CARD_DATA_REQUEST;
	}

	public static byte[] getInternalDiagnosticsDataRequest() {
		return RequestMessage.INTERNAL_DIAGNOSTICS_DATA_REQUEST;
	}
	
	public static byte[] getTransferExitRequest() {
		return RequestMessage.TRANSFER_EXIT_REQUEST;
	}
	
	public static byte[] getStopCommunicationRequest() {
		return STOP_COMMUNICATION_REQUEST;
	}

	/**
	 * 
	 * @param data The data of the message that should be acknowledged
	 * @return A complete Acknowledge Submessage
	 */
	public static byte[] getAcknowledgeSubMessage(byte[] data) {
		// The new array has 6 + data.length bytes. Data starts at index 5, over the template's
		// checksum slot, and the checksum goes last. Two data bytes, for example, give an 8-byte
		// message with length byte 3. data must not be null, and only up to 254 bytes keep
		// data.length + 1 within one byte.
		final byte[] message = new byte[RequestMessage.ACKNOWLEDGE_SUBMESSAGE_TEMPLATE.length + data.length];
		System.arraycopy(RequestMessage.ACKNOWLEDGE_SUBMESSAGE_TEMPLATE, 0, message, 0, RequestMessage.ACKNOWLEDGE_SUBMESSAGE_TEMPLATE.length);
		System.arraycopy(data, 0, message, RequestMessage.ACKNOWLEDGE_SUBMESSAGE_TEMPLATE.length - 1, data.length);
		
		// Fill in length
		// The length must equal the payload length plus 1 byte for the SID.
		message[POS_LEN] = (byte)(data.length + 1);
		
		// Calculate checksum
		message[message.length - 1] = ProtocolMessage.calculateChecksum(message, 0, message.length - 1); 
		
		return message;
	}
	
	/**
	 * Fills in a Read Data By Identifier request.
	 * 
	 * @param recordDataId
	 * @param output
	 * @param offset
	 * @return The length of the message that was created. Since the message is already
	 * 			part of the output array the length parameter is only for convenience.
	 */
	public static int fillReadDataByIdentifier(int recordDataId, byte[] output, int offset) {
		// Writes 8 bytes. Only the low 16 bits of recordDataId are sent, high byte first at index
		// 5, so 0x1234F190 goes out as F1 90. Returns 8.
		System.arraycopy(KLINE_READ_DATA_BY_IDENTIFIER_TEMPLATE, 0, output, offset, KLINE_READ_DATA_BY_IDENTIFIER_TEMPLATE.length);
		
		// Fill in the KWP Data Record Id
		final int RECORD_DATA_ID = offset + 5;
		output[RECORD_DATA_ID] = (byte)(recordDataId >>> 8);
		output[RECORD_DATA_ID + 1] = (byte)recordDataId;
		
		// ...and calculate the checksum
		output[KLINE_READ_DATA_BY_IDENTIFIER_TEMPLATE.length + offset - 1]
		       = ProtocolMessage.calculateChecksum(output, offset, KLINE_READ_DATA_BY_IDENTIFIER_TEMPLATE.length - 1);
		
		return RequestMessage.KLINE_READ_DATA_BY_IDENTIFIER_TEMPLATE.length;
	}

	/**
	 * Writes 9 bytes: the 16-bit id at indexes 5 and 6, the value at 7, and a checksum over the
	 * first 8. Returns 9.
	 */
	public static int fillWriteDataByIdentifier(int recordDataId, byte value, byte[] output, int offset) {
		System.arraycopy(KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE, 0, output, offset, 
				KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE.length);
		
		// Fill in the KWP Data Record Id
		final int RECORD_DATA_ID = offset + 5;
		output[RECORD_DATA_ID] = (byte)(recordDataId >>> 8);
		output[RECORD_DATA_ID + 1] = (byte)recordDataId;
		output[RECORD_DATA_ID + 2] = value;
		
		// ...and calculate the checksum
		output[KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE.length + offset - 1]
		       = ProtocolMessage.calculateChecksum(output, offset, KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE.length - 1);
		
		return RequestMessage.KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE.length;
	}

	/**
	 * The length byte becomes values.length + 3 and the frame is 8 + values.length bytes, which is
	 * the returned count. Two values give length byte 5 and a 10-byte frame. The whole template is
	 * copied first, so output must hold at least offset plus the larger of 9 and 8 +
	 * values.length.
	 */
	public static int fillWriteDataByIdentifier(int recordDataId, byte[] values, byte[] output, int offset) {
		System.arraycopy(KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE, 0, output, offset, 
				KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE.length);
		
		// Fill in the Length. Value length plus SID and DataID
		output[offset + POS_LEN] = (byte)(values.length + 3);
		
		// Fill in the KWP Data Record Id
		final int RECORD_DATA_ID = offset + 5;
		output[RECORD_DATA_ID] = (byte)(recordDataId >>> 8);
		output[RECORD_DATA_ID + 1] = (byte)recordDataId;
		
		// Copy the values
		System.arraycopy(values, 0, output, RECORD_DATA_ID + 2, values.length);
		
		// Fill in the checksum
		output[RECORD_DATA_ID + values.length + 2] = ProtocolMessage.calculateChecksum(output, 
		       offset, KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE.length - 2 + values.length);
		
		return RequestMessage.KLINE_WRITE_DATA_BY_IDENTIFIER_TEMPLATE.length - 1 + values.length;
	}

	/**
	 * Writes 7 bytes with infoId at index 5 and returns 7.
	 */
	public static int fillDorisInfoRequest(byte infoId, byte[] output, int offset) {
		System.arraycopy(DORIS_INFO_TEMPLATE, 0, output, offset, DORIS_INFO_TEMPLATE.length);
		
		// Fill in the info index
		final int INFO_INDEX_OFFSET = offset + 5;
		output[INFO_INDEX_OFFSET] = infoId;
		
		// ...and calculate the checksum
		output[DORIS_INFO_TEMPLATE.length + offset - 1]
		       = ProtocolMessage.calculateChecksum(output, offset, DORIS_INFO_TEMPLATE.length - 1);
		
		return RequestMessage.DORIS_INFO_TEMPLATE.length;
	}

	/**
	 * Writes 9 bytes, the high key byte at index 6 and the low one at 7, and returns 9.
	 */
	public static int fillSecurityAccessSendKey(byte high, byte low, byte[] output, int offset) {
		System.arraycopy(SECURITY_ACCESS_SEND_KEY, 0, output, offset, SECURITY_ACCESS_SEND_KEY.length);
		
		// Fill in the key
		final int KEY_OFFSET = offset + 6;
		output[KEY_OFFSET] = high;
		output[KEY_OFFSET + 1] = low;
		
		// ...and calculate the checksum
		output[SECURITY_ACCESS_SEND_KEY.length + offset - 1]
		       = ProtocolMessage.calculateChecksum(output, offset, SECURITY_ACCESS_SEND_KEY.length - 1);
		
		return RequestMessage.SECURITY_ACCESS_SEND_KEY.length;
	}

	
	/**
	 * Writes 8 bytes. The low 16 bits of rdi go high byte first at indexes 5 and 6. Returns 8.
	 */
	public static int fillDorisKlineCyclicRequest(int rdi, byte[] output, int offset) {
		System.arraycopy(DORIS_KLINE_CYCLIC_TEMPLATE, 0, output, offset, DORIS_KLINE_CYCLIC_TEMPLATE.length);
		
		// Fill in RDI
		final int RDI_INDEX_OFFSET = offset + 5;
		output[RDI_INDEX_OFFSET] = (byte)(rdi >>> 8);
		output[RDI_INDEX_OFFSET + 1] = (byte)rdi;
		
		// ...and calculate the checksum
		output[DORIS_KLINE_CYCLIC_TEMPLATE.length + offset - 1]
		       = ProtocolMessage.calculateChecksum(output, offset, DORIS_KLINE_CYCLIC_TEMPLATE.length - 1);
		
		return RequestMessage.DORIS_KLINE_CYCLIC_TEMPLATE.length;
	}

    public static byte[] getDorisKlineCtrlStartRequest()
    {
        return DORIS_KLINE_CTRL_START;
    }

    public static byte[] getDorisKlineCtrlStopRequest()
    {
        return DORIS_KLINE_CTRL_STOP;
    }

	public static byte[] getDorisRS232CtrlStartRequest()
	{
        return RequestMessage.DORIS_RS232_CTRL_START;
    }

    public static byte[] getDorisRS232CtrlStopRequest()
    {
        return RequestMessage.DORIS_RS232_CTRL_STOP;
    }

    /**
     * Returns the same array as getStartECUProgrammingSession.
     */
    public static byte[] getECUProgrammingSessionRequest()
    {
        return RequestMessage.ECU_PROGRAMMING_SESSION;
    }

}
