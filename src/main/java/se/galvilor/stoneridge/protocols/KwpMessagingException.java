package se.galvilor.stoneridge.protocols;

import java.util.Map;

/**
 * Defines that something has gone wrong during reading or writing to/from the
 * server.
 * 
 */
public final class KwpMessagingException extends KwpException {
	
	/**
	 * Fixed so serialized instances stay compatible when this class changes.
	 */
	private static final long serialVersionUID = -6433009448104038453L;

	
	
	public KwpMessagingException(String message, Map<String, Object> details) {
		super(message, details);
	}
	
	public KwpMessagingException(String message) {
		super(message);
	}
}
