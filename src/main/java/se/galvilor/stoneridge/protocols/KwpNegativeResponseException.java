/*
 * Checked KWP exception for a negative server response, declaring the detail-map keys
 * requestedTrtp and errCode for use with the map-taking constructor.
 */
package se.galvilor.stoneridge.protocols;

import java.util.Map;

/**
 * Thrown when the KWP server sends a negative response.
 *
 */
public class KwpNegativeResponseException extends KwpException {

	private static final long serialVersionUID = 3505696242864226517L;
	
	public static final String REQUESTED_TRTP_KEY = "requestedTrtp";
	public static final String ERROR_CODE_KEY = "errCode";

	/**
	 * KwpException keeps this map as an unmodifiable view.
	 */
	public KwpNegativeResponseException(String message, Map<String, Object> details) {
		super(message, details);
	}

	public KwpNegativeResponseException(String message) {
		super(message);
	}
}
