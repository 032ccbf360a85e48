package se.galvilor.stoneridge.protocols;

import java.util.Date;

/**
 * {@link ProgressNotification} instances are used to report progress data during data downloads.
 */
public final class ProgressNotification {
	
	/**
	 * Step identifier for start of communication.
	 */
	public static final int PROGRESS_STEP_STARTING = 1;
	
	/**
	 * Step identifier for start of diagnostic session.
	 */
	public static final int PROGRESS_STEP_DIAGNOSTIC = 2;
	
	/**
	 * Step identifier for upload request.
	 */
	public static final int PROGRESS_STEP_REQUEST_UPLOAD = 3;
	
	/**
	 * Step identifier for waiting for data.
	 */
	public static final int PROGRESS_STEP_DATA_PENDING = 4;
	
	/**
	 * Step identifier for data transfer.
	 */
	public static final int PROGRESS_STEP_DATA_TRANSFER = 5;
	
	/**
	 * Step identifier for transfer exit request.
	 */
	public static final int PROGRESS_STEP_TRANSFER_EXIT = 6;
	
	/**
	 * Step identifier for termination of communication.
	 */
	public static final int PROGRESS_STEP_FINISHING = 7;
	
	/**
	 * Step identifier for completed download.
	 */
	public static final int PROGRESS_STEP_DONE = 8;
	
	/**
	 * Fields keep their defaults (null date, zero counts) until they are set. Nothing here checks
	 * that stepIndex stays within totalSteps or that progressStepID is one of the PROGRESS_STEP
	 * constants.
	 */
	private Date periodDate;
	
	private int progressStepID;
	
	private long totalBytesDownloaded;
	
	private int stepIndex;
	
	private int totalSteps;
	
	/**
	 * The constructor is package-private, so only this package builds and changes notifications.
	 * Outside code sees only the getters.
	 */
	ProgressNotification() {
		// package-only constructor in order to create a valid instance from within this package
	}
	
	/**
	 * Setters return this so calls can be chained, as in new
	 * ProgressNotification().setStepIndex(1).setTotalSteps(8).
	 */
	ProgressNotification setPeriodDate(final Date periodDate) {
		this.periodDate = periodDate;
		return this;
	}
	
	ProgressNotification setStepIndex(final int stepIndex) {
		this.stepIndex = stepIndex;
		return this;
	}
	
	ProgressNotification setTotalSteps(final int totalSteps) {
		this.totalSteps = totalSteps;
		return this;
	}
	
	ProgressNotification setProgressStepID(final int progressStepID) {
		this.progressStepID = progressStepID;
		return this;
	}
	
	ProgressNotification setTotalBytesDownloaded(final long totalBytesDownloaded) {
		this.totalBytesDownloaded = totalBytesDownloaded;
		return this;
	}
	
	/**
	 * This adds to the running total rather than replacing it. Use setTotalBytesDownloaded to
	 * reset it.
	 */
	ProgressNotification increaseTotalBytesDownloaded(final long byteCount) {
		this.totalBytesDownloaded += byteCount;
		return this;
	}
	
	ProgressNotification increaseStepIndex() {
		this.stepIndex += 1;
		return this;
	}
	
	/**
	 * Get date that this notification refers to
	 * 
	 * @return date this notification refers to
	 */
	public Date getPeriodDate() {
		// Returns the Date reference exactly as it was set, or null if it was never set.
		return this.periodDate;
	}
	
	/**
	 * Get the current state of the communication as a identifier.
	 * 
	 * @return int ID for the current step.
	 */
	public int getProgressStepID() {
		return this.progressStepID;
	}
	
	/**
	 * Gets the amount of bytes downloaded.
	 * 
	 * @return amount of bytes downloaded
	 */
	public long getTotalBytesDownloaded() {
		return this.totalBytesDownloaded;
	}
	
	/**
	 * Get the current step index.
	 * 
	 * @return the current step index
	 */
	public int getStepIndex() {
		return this.stepIndex;
	}
	
	/**
	 * Get the total number of steps.
	 * 
	 * @return the total number of steps
	 */
	public int getTotalSteps() {
		return this.totalSteps;
	}
}
