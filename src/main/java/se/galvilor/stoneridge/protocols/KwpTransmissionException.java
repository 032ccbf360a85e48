package se.galvilor.stoneridge.protocols;

import java.util.Map;

/**
 * Defines that an error has occurred in the transmission between server and this client.
 * 
 */
public class KwpTransmissionException extends KwpException
{
	/**
	 * Fixed so serialized instances stay compatible when this class changes.
	 */
	private static final long serialVersionUID = -307584221293335479L;

	public KwpTransmissionException(String message, Map<String, Object> details) {
		super(message, details);
	}

	public KwpTransmissionException(String message) {
		super(message);
	}
}
