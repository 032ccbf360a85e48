package se.galvilor.stoneridge.protocols;

/**
 * Responses swap receiver and sender relative to requests, so bytes 1 and 2 read F0 EE from the
 * system supplier and F0 F0 from Doris. Bytes 0 to 3 are header, receiver, sender and length,
 * which puts the SID at index 4 and the TRTP at 5.
 */
public final class ResponseMessage extends ProtocolMessage {
	
	/*
	 * The positions for specific message segments
	 * The SID and TRTP is the same for Doris and KWP.
	 */
	private static final int SID_SIZE = 1;
	private static final int TRTP_SIZE = 1;
	private static final int POS_SID = 4;
	private static final int POS_TRTP = 5;
	
	/*
	 * Validation states
	 */
	public static final int VALIDATION_RESULT_VALID = 0;
	public static final int VALIDATION_RESULT_INVALID_HEADER = 0xF1;
	public static final int VALIDATION_RESULT_INVALID_SID = 0xF2;
	public static final int VALIDATION_RESULT_INVALID_CHECKSUM = 0xF3;

	/*
	 * Doris SIDs
	 * The rest of the Doris messages use the normal SID + 0x40.
	 */
	public static final byte SID_BAUD_RATE_RESP = (byte)0xC7;
	public static final byte SID_BAUD_RESP = (byte)0xC7;
	public static final byte SID_KLINE_CTRL_RESP = (byte)0x40;
	public static final byte SID_RS232_CTRL_RESP = (byte)0x42;
	public static final byte SID_INFO_RESP = (byte)0x43;
	public static final byte SID_KLINE_CYCLIC_RESP = (byte)0x41;

	/*
	 * KWP Start Comm SIDs.
	 */
	public static final byte SID_START_RESP = (byte)0xC1;
	public static final byte SID_NEGATIVE = 0x7F;
	
	/*
	 * KWP SID_DIAG_RESP SIDs
	 * These can also be constructed by adding 0x40 to the corresponding SID_DIAG_REQ
	 */
	public static final byte SID_DIAG_RESP = 0x50;
	
	
	/*
	 * KWP Start TRTPs
	 */
	public static final byte TRTP_DIAG = (byte)0x81;

	
	/*
	 * Transferred data responses.
	 */
	public static final byte SID_TRANS_DATA_RESP = (byte)0x76;
	
	/*
	 * The following set of SIDs represent different request types that can be received
	 * from the system supplier during a session.
	 */
	public static final byte SID_UPLD_RESP = (byte) 0x75;
	public static final byte SID_TRANS_EXIT_RESP = (byte) 0x77;
	public static final byte SID_STOP_COM_RESP = (byte)0xC2;	
	public static final byte SID_WRITE_DATA_BY_IDENTIFIER_RESP = 0x6E;
	public static final byte SID_READ_DATA_BY_IDENTIFIER_RESP = 0x62;
	public static final byte SID_SECURITY_ACCESS_RESP = 0x67;
	
	// All response messages supported.
	private static final byte[] SupportedSIDs = {
		// Session 1 - Login
		SID_START_RESP,
		SID_DIAG_RESP,
		SID_BAUD_RATE_RESP,
		// Session 2 - Upload
		SID_UPLD_RESP,
		SID_TRANS_DATA_RESP,
		SID_TRANS_EXIT_RESP,
		// Session 4 - Logout
		SID_STOP_COM_RESP,
		
		// Negative responses, we have to be able to receive them
		SID_NEGATIVE, 
		
		// Doris specific responses
		SID_RS232_CTRL_RESP,
		SID_KLINE_CTRL_RESP,
		SID_INFO_RESP, 		
		SID_READ_DATA_BY_IDENTIFIER_RESP,
		SID_WRITE_DATA_BY_IDENTIFIER_RESP,
		SID_KLINE_CYCLIC_RESP,
		SID_SECURITY_ACCESS_RESP,
		
	};
	
	private ResponseMessage() {
		// Cannot be instantiated
	}
	
	/**
	 * Checks the header, then the checksum, then the SID, and reports only the first failure. The
	 * checksum is the last of length bytes and must equal calculateChecksum over the length - 1
	 * bytes before it. Nothing is bounds-checked: buffer must hold offset + length bytes, and
	 * length must be at least 5 for the SID read.
	 */
	public static int validateMessage(byte[] buffer, int offset, int length) {
		int result = VALIDATION_RESULT_VALID;
		
		/*
		 * Header
		 * $80 <Receiver> <Sender> <Length> <SID> <Data> <Checksum>
		 * Doris messages have $F0 $F0, KWP messages $F0 $EE.
		 */
		final boolean isDorisMessage = buffer[offset + 1] == (byte)0xF0 &&
				buffer[offset + 2] == (byte)0xF0;
		
		final boolean isPhysicalAddress = (buffer[offset + POS_FMT] == HDR_FMT_REGULAR);
		final boolean isValidDorisKwpMessage = (isPhysicalAddress && (isDorisMessage || 
        		(buffer[offset + 1] == (byte)0xF0 && buffer[offset + 2] == (byte)0xEE)));
		if (!isValidDorisKwpMessage) {
			result = VALIDATION_RESULT_INVALID_HEADER;
			return result;
		}
		
		/*
		 * Checksum
		 */
		final byte checksum = buffer[offset + length - 1];
		final byte calculatedChecksum = ProtocolMessage.calculateChecksum(
    		buffer, offset, length - 1);
		if (checksum != calculatedChecksum) {
			result = VALIDATION_RESULT_INVALID_CHECKSUM;
			return result;
		}
		
		/*
		 * SID
		 */
		final byte	sid = buffer[offset + POS_SID];

		boolean supportedSID = false;
		// A SID missing from SupportedSIDs is rejected as INVALID_SID even when fillResponseInfo
		// has a case for it. New responses must be added to that list.
		for (int i = 0; i < SupportedSIDs.length; i++) {
			if (sid == SupportedSIDs[i]) {
				supportedSID = true;
				break;
			}
		}
		
		if (supportedSID == false) {
			result = VALIDATION_RESULT_INVALID_SID;
			return result;
		}
		
		return result;
	}

    /**
     * Fills in the offset for the payload, if applicable, the length of the
     * payload and parses out the SID.
     * @param responseData The ResponseData to set the data of. Cannot be <code>null</code>
     * @param buffer The raw data buffer containing all the data
     * @param offset The offset of the message within the buffer
     * @param length The total length of the buffer
     */
	public static void fillResponseInfo(ResponseData responseData, byte[] buffer, int offset, int length) {
		assert responseData != null;
		
		// Extract common data
		final byte sid = buffer[offset + POS_SID];
		responseData.setSID(sid);
		
		// Extract TRTP if applicable, otherwise set it to null
		if (sid == ResponseMessage.SID_DIAG_RESP || sid == ResponseMessage.SID_TRANS_DATA_RESP || sid == ResponseMessage.SID_NEGATIVE) {
			final byte trtp = buffer[offset + POS_TRTP];
			responseData.setTRTP(trtp);
		} else {
			responseData.setTRTP(null);
		}
		
		Integer payloadOffset;
		Integer payloadLength;

		// Set payload info. Note: all SID_XX_REQ constants should NOT be used here
		switch (sid) {
		case SID_TRANS_DATA_RESP:
			// The payload follows the TRTP at offset + 6, and the length byte also counts SID and
			// TRTP, so length 0x10 leaves 14 payload bytes. A length of 255 marks a sub message
			// still to come. Only this branch sets the flag; other SIDs keep the earlier value.
			payloadOffset = offset + POS_TRTP + TRTP_SIZE;
			final int msgSize = DataTypeUtility.byteToInt(buffer[offset + POS_LEN]);
			if(msgSize == MAX_BODY_SIZE)  //indicates more data is coming in the next message.
				responseData.setSubMessageRemaining(true);
			else
				responseData.setSubMessageRemaining(false);
							
			payloadLength = msgSize - SID_SIZE - TRTP_SIZE;
			break;
		case SID_NEGATIVE:
			// One payload byte directly after the TRTP.
			payloadOffset = offset + POS_TRTP + TRTP_SIZE;
			payloadLength = 1;
			break;
		case SID_START_RESP:
		case SID_UPLD_RESP: 
			// No TRTP here, so two payload bytes start right after the SID at offset + 5.
			payloadOffset = offset + POS_SID + SID_SIZE;
			payloadLength = 2;
			break;
		case SID_DIAG_RESP:
		case SID_STOP_COM_RESP:
		case SID_TRANS_EXIT_RESP:
		case SID_BAUD_RATE_RESP:
		case SID_KLINE_CTRL_RESP:
		case SID_RS232_CTRL_RESP:
		case SID_INFO_RESP:
		case SID_KLINE_CYCLIC_RESP:
		case SID_READ_DATA_BY_IDENTIFIER_RESP:
		case SID_WRITE_DATA_BY_IDENTIFIER_RESP:
		case SID_SECURITY_ACCESS_RESP:
		default:
			// These SIDs, and any unlisted one, get null offset and length, so
			// extractSubMessageIndex cannot be used on them.
			payloadOffset = null;
			payloadLength = null;
			break;
		}
		
		responseData.setPayloadOffset(payloadOffset);
		responseData.setPayloadLength(payloadLength);
	}
	
}
