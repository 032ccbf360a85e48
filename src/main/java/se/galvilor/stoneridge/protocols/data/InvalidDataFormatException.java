package se.galvilor.stoneridge.protocols.data;

public class InvalidDataFormatException extends Exception {

	private static final long serialVersionUID = -3734258874602164604L;

	public InvalidDataFormatException() { }

	public InvalidDataFormatException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidDataFormatException(final String detailMessage) {
		super(detailMessage);
	}

	public InvalidDataFormatException(final Throwable throwable) {
		super(throwable);
	}

}
