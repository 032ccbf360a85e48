/*
 * Carries one download status update: a type code, a status code and a slice of a byte buffer. The
 * constructor and the fluent setters are package-private, so only this package builds
 * notifications, chaining setDownloadType, setDownloadStatus and setData. Other code can only read
 * them.
 */
package se.galvilor.stoneridge.protocols;

public final class DownloadNotification {

	public static final int DOWNLOAD_STATUS_DATA_AVAILABLE = 0x01;
	public static final int DOWNLOAD_STATUS_DATA_NOT_AVAILABLE = 0x02;
	public static final int DOWNLOAD_STATUS_FINISHED = 0x03;
	public static final int DOWNLOAD_STATUS_CANCELED = 0x04;
	
	/**
	 * These match BatchCommand's download type codes, including 0x15 for internal diagnostics,
	 * which BatchCommand writes as 21.
	 */
	public static final int DOWNLOAD_TYPE_OVERVIEW = 0x01;
    public static final int DOWNLOAD_TYPE_ACTIVITIES = 0x02;
    public static final int DOWNLOAD_TYPE_EVENTS_FAULTS = 0x03;
    public static final int DOWNLOAD_TYPE_DETAILED_SPEED = 0x04;
    public static final int DOWNLOAD_TYPE_TECHNICAL_DATA = 0x05;
    public static final int DOWNLOAD_TYPE_CARD_DOWNLOAD = 0x06;

    public static final int DOWNLOAD_TYPE_INTERNAL_DIAGNOSTIC = 0x15;

	private int downloadType;
	private int downloadStatus;
	private byte[] buffer;
	private int offset;
	private int length;

	DownloadNotification() {
	}

	public int getDownloadType() {
		return this.downloadType;
	}

	public int getDownloadStatus() {
		return this.downloadStatus;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	DownloadNotification setDownloadType(final int downloadType) {
		this.downloadType = downloadType;
		return this;
	}

	DownloadNotification setDownloadStatus(final int downloadStatus) {
		this.downloadStatus = downloadStatus;
		return this;
	}

	/**
	 * Keeps the array reference as given; readers should use only length bytes starting at offset.
	 */
	DownloadNotification setData(final byte[] buffer, final int offset, final int length) {
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		return this;
	}
}
