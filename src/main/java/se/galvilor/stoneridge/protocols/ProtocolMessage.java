package se.galvilor.stoneridge.protocols;

/**
 * Contains static constants shared between the protocol classes.
 */
public abstract class ProtocolMessage {

	/**
	 * Position of the <code>fmt</code> field in the message header.
	 */
	public static final int POS_FMT = 0;

	/**
	 * Position of the <code>tgt</code> field in the message header.
	 */
	public static final int POS_TGT = 1;

	/**
	 * Position of the <code>src</code> field in the message header.
	 */
	public static final int POS_SRC = 2;

	/**
	 * Position of the <code>len</code> field in the message header.
	 */
	public static final int POS_LEN = 3;

	/**
	 * Number of bytes that a message will use for header information.
	 */
	public static final int HEADER_SIZE = 4;

	/**
	 * Number of bytes that the checksum uses.
	 */
	public static final int CHECKSUM_SIZE = 1;

	/**
	 * Maximum size of the message body.
	 */
	public static final int MAX_BODY_SIZE = 255;

	/**
	 * Maximum total size of a message, including header and checksum.
	 */
	public static final int MAX_MESSAGE_SIZE = HEADER_SIZE + MAX_BODY_SIZE + CHECKSUM_SIZE;

	// header format field constants

	/**
	 * Value of the format field of start of diagnostic session messages.
	 */
	protected static final byte HDR_FMT_START = (byte) 0x81;

	/**
	 * Value of the format field of any non-start messages.
	 */
	protected static final byte HDR_FMT_REGULAR = (byte) 0x80;

	/**
	 * Value of the peer field that identifies the VU module.
	 */
	protected static final byte HDR_PEER_VU = (byte) 0xEE;

	/**
	 * Value of the peer field that identifies the IDE peer.
	 */
	protected static final byte HDR_PEER_IDE = (byte) 0xF0;

	// TRTP (type of request or response) constants

	protected static final byte TRTP_OVERVIEW = (byte) 0x01;

	protected static final byte TRTP_ACTIVITIES = (byte) 0x02;

	protected static final byte TRTP_EVENTS_FAULTS = (byte) 0x03;

	protected static final byte TRTP_DETAILED_SPEED = (byte) 0x04;

	protected static final byte TRTP_TECHNICAL_DATA = (byte) 0x05;

	protected static final byte TRTP_CARD_DOWNLOAD = (byte) 0x06;

	protected static final byte TRTP_INTERNAL_DIAGNOSTIC = (byte) 0x15;
	
	/**
	 * This has the same value 0x81 as HDR_FMT_START, but it is a TRTP byte, not a header format
	 * byte.
	 */
	protected static final byte TRTP_DIAGNOSTIC = (byte) 0x81;

	// other constant byte values

	protected static final byte BYTE_EMPTY = (byte) 0x00;

	protected static final byte BYTE_FULL = (byte) 0xFF;

	/**
	 * The constructor is protected and the class is abstract, so it serves only as a shared base
	 * for the protocol classes.
	 */
	protected ProtocolMessage() {
		// empty constructor for using class as a common base class
	}

	/**
	 * Calculates the checksum for the specified part of {@code input}.
	 * 
	 * @param input
	 *        the buffer from which bytes are used to generate checksum
	 * @param offset
	 *        index of first byte to include in checksum
	 * @param length
	 *        number of bytes to include in the checksum
	 * 
	 * @return calculated checksum based on the <code>length</code> bytes starting at
	 *         <code>offset</code>
	 */
	protected static byte calculateChecksum(final byte[] input, final int offset,
	        final int length) {
		// Java bytes are signed, but adding them gives the same low 8 bits as adding them
		// unsigned. The result is therefore the sum of the bytes modulo 256. Zero length gives
		// 0x00.
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum += input[i];
		}

		// Example: 0xFF and 0x02 add up to -1 + 2 = 1, giving 0x01, the same as (255 + 2) mod 256.
		// A negative remainder such as -1 casts to 0xFF.
		return (byte) (sum % 256);
	}
}
