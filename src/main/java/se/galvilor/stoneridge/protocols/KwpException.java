package se.galvilor.stoneridge.protocols;

import java.util.Collections;
import java.util.Map;

/**
 * Defines a parent for all KWP-related exceptions (such as incorrect data, incorrect server
 * messages, etc.)
 * <p>
 * This exception comes with possible additional information about what caused it, for
 * example, the error code.
 *
 */
public class KwpException extends Exception {
	
	private static final long serialVersionUID = 6680773161993183578L;
	/**
	 * Separator of the running platform, placed between detail lines.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	
	private final Map<String, Object> details;
	
	/**
	 * Constructor that creates a new KWP Exception with details about what was going
	 * on when this exception was thrown.
	 * 
	 * @param message a human-readable message
	 * @param details a map of details on what was going on when this exception was thrown
	 */
	public KwpException(String message, Map<String, Object> details) {
		super(message);
		// details must not be null here. The read-only view still shows later changes made to the
		// caller's map.
		this.details = Collections.unmodifiableMap(details);
	}
	
	/**
	 * Constructor that creates a new KWP Exception with a cause.
	 * 
	 * @param message a human-readable message
	 * @param throwable the cause of this exception
	 */
	public KwpException(String message, Throwable throwable) {
		super(message, throwable);
		this.details = null;
	}

	/**
	 * Constructor that creates a new KWP Exception without any context-relevant details.
	 * 
	 * @param message a human-readable message
	 */
	public KwpException(String message) {
		super(message);
		this.details = null;
	}
	
	/**
	 * Constructor that creates a new KWP Exception wrapping an existing throwable and 
	 * without any context-relevant details.
	 * 
	 * @param throwable the cause of this exception
	 */
	public KwpException(Throwable throwable) {
		super(throwable);
		this.details = null;
	}
	
	/**
	 * Retrieves the details about what was going on when this exception was thrown.
	 * 
	 * @return a map of details on what was going on when this exception was thrown
	 */
	public Map<String, Object> getDetails() {
		// Null when the exception was built without details.
		return details;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getMessage()).append(lineSeparator).append("Details:").append(lineSeparator);
		// Without details, the output ends after the "Details:" header.
		if (details != null) {
			for (String key : details.keySet()) {
				Object value = details.get(key);
				sb.append(" ").append(key).append(": ");
				// Byte values such as error codes are written in hex, not decimal.
				if (value instanceof Byte) {
					sb.append(Integer.toHexString(DataTypeUtility.byteToInt(((Byte) value).byteValue())));
				}
				else {
					sb.append(value);
				}
				sb.append(lineSeparator);
			}
		}
		return sb.toString();
	}
	
}
