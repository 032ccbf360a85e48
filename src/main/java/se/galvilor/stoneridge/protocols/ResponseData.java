package se.galvilor.stoneridge.protocols;

/**
 * Holds one received frame and the fields ResponseMessage.fillResponseInfo parses from it. The
 * payload is addressed inside rawData by offset and length. Both stay null for SIDs without a
 * payload rule there.
 */
public final class ResponseData {

	private byte sid;
	private Byte trtp; 
	private Integer payloadOffset;
	private Integer payloadLength;
	private final byte[] rawData;
	private boolean isSubMessageRemaining;
	
	/**
	 * Creates a response around the given raw data buffer.
	 * 
	 * @param rawDataBuffer The raw data the payload must be extracted from. Cannot be <code>null</code>
	 * 
	 * @throws IllegalArgumentException if the <code>rawDataBuffer</code> is <code>null</code>
	 */
	public ResponseData(byte[] rawDataBuffer) {
		if (rawDataBuffer == null) {
			throw new IllegalArgumentException("rawDataBuffer parameter cannot be null.");
		}
		
		// The caller's buffer is kept, not copied, so later writes to it show through getRawData
		// and extractSubMessageIndex.
		this.rawData = rawDataBuffer;
	}

	/**
	 * For convenience and performance, responses include both the SID and, if applicable, TRTP. 
	 * @return SID
	 */
	public byte getSID() {
		return this.sid;
	}
	
	/**
	 * @param sid the SID to set
	 * @see getSID
	 */
	public void setSID(byte sid) {
		this.sid = sid;
	}

	/**
	 * For convenience and performance, responses include both the SID and, if applicable, TRTP. 
	 * @return TRTP - <code>null</code> if not applicable or not yet set.
	 */
	public Byte getTRTP() {
		return this.trtp;
	}
	
	/**
	 * @param trtp TRTP to set. If the TRTP is <code>null</code> it will be treated as irrelevant or unset.
	 * @see getTRTP
	 */
	public void setTRTP(Byte trtp) {
		this.trtp = trtp;
	}

	/**
	 * @return the payloadOffset
	 */
	public Integer getPayloadOffset() {
		return this.payloadOffset;
	}

	/**
	 * @param payloadOffset the payloadOffset to set
	 */
	public void setPayloadOffset(Integer payloadOffset) {
		this.payloadOffset = payloadOffset;
	}

	/**
	 * @return the payloadLength
	 */
	public Integer getPayloadLength() {
		return this.payloadLength;
	}

	/**
	 * @param payloadLength the payloadLength to set
	 */
	public void setPayloadLength(Integer payloadLength) {
		this.payloadLength = payloadLength;
	}

	/**
	 * @return the rawData. Cannot be <code>null</code>.
	 */
	public byte[] getRawData() {
		return rawData;
	}
	
	/**
	 * Indicates to caller that another KWP message is expected directly after this one.
	 */
	public void setSubMessageRemaining(boolean isSubMessageRemaining) {
		this.isSubMessageRemaining = isSubMessageRemaining;
	}
	
	/**
	 * Indicates this is a LONG KWP message, and another message with some more
	 * data is remaining.
	 * @return <code>true</code> if another sub message is remaining
	 */
	public boolean isSubMessageRemaining() {
		return this.isSubMessageRemaining;
	}
	
	public boolean isNegativeResponse() {
		return sid == ResponseMessage.SID_NEGATIVE;
	}
	
	/**
	 * All responses to an intermediate request contains information about
	 * the index of the intermediate data transmission. This method extracts
	 * that information from the response. 
	 */
	public int extractSubMessageIndex() {
		// Needs payloadOffset set and two bytes there; a null offset fails on unboxing. The first
		// byte is the high one, so 0x01 0x02 gives 258.
		final byte highByte = rawData[payloadOffset];
		final byte lowByte = rawData[payloadOffset + 1];
		
		return (DataTypeUtility.byteToInt(highByte) << 8) | DataTypeUtility.byteToInt(lowByte);
	}
	
}
