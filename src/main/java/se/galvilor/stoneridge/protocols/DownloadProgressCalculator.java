package se.galvilor.stoneridge.protocols;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Calculates data download progress from downloaded data sizes and commands that 
 * requested the data.
 *
 */
public final class DownloadProgressCalculator {
	
	private static final String LOG_CAT = "DownloadProgCalc";
	
	/**
	 * The five basic steps add 5 * 35 = 175 to the maximum, and each call to
	 * incrementBasicStepIndex adds 35 to the current progress.
	 */
	private static final int BASIC_STEPS_COUNT = 5;
	private static final int BASIC_STEP_WEIGHT = 35;
	/**
	 * Weight per requested day of activities; a 3-day range adds 3 * 15 = 45 to the maximum.
	 */
	private static final int ACTIVITY_STEP_WEIGHT = 15;
	/**
	 * Estimated delay before the driver card data arrives.
	 */
	private static final long ESTIMATED_CARD_DELAY_MILLS = 18000;
	
	private final List<CalculationStrategy> activeStrategies;
	/**
	 * Set to -1 on reset, which matches no target type set up here, so the first finish
	 * notification changes nothing.
	 */
	private int lastDownloadedTrtp;
	private int basicStepIndex;
	private int activitiesDownloadStepIndex;
	private int activitiesDownloadTotalSteps;
	
	/**
	 * Default constructor.
	 */
	public DownloadProgressCalculator() {
		this.activeStrategies = new ArrayList<DownloadProgressCalculator.CalculationStrategy>();
	}
	
	/**
	 * Resets only this object's counters; strategies keep their own progress until setup rebuilds
	 * them.
	 */
	public void resetProgress() {
		this.lastDownloadedTrtp = -1;
		this.basicStepIndex = 0;
		this.activitiesDownloadStepIndex = 0;
	}
	
	/**
	 * Null commands and unknown types add nothing. If several activities commands are given, only
	 * the last sets the activity weight, because it is assigned, not added.
	 */
	public void setup(final List<BatchCommand> commands) {
		if (Log.isLoggable(LOG_CAT, Log.DEBUG)) {
			Log.d(LOG_CAT, "setup for " + commands.size() + " commands");
		}
		resetProgress();
		this.activitiesDownloadTotalSteps = 0;
		this.activeStrategies.clear();
		Date fromDate;
		Date toDate;
		for (final BatchCommand command : commands) {
			if (command == null) {
				continue;
			}
			switch (command.getType()) {
				case BatchCommand.DOWNLOAD_TYPE_OVERVIEW:
				case BatchCommand.DOWNLOAD_TYPE_EVENTS_FAULTS:
				case BatchCommand.DOWNLOAD_TYPE_TECHNICAL_DATA:
					this.activeStrategies.add(new GenericDownloadCalculationStrategy(command.getType()));
					break;
				case BatchCommand.DOWNLOAD_TYPE_DETAILED_SPEED:
					this.activeStrategies.add(new DetailedSpeedDownloadCalculationStrategy());
					break;
				case BatchCommand.DOWNLOAD_TYPE_ACTIVITIES:
					fromDate = command.getDateFrom();
					toDate = command.getDateTo();
					// Both dates are downloaded: from one midnight to the next gives 2 days, so
					// 30 steps.
					int days = Days.daysBetween(new DateTime(fromDate), new DateTime(toDate)).getDays() + 1;
					this.activitiesDownloadTotalSteps = days * ACTIVITY_STEP_WEIGHT;
					break;
				case BatchCommand.DOWNLOAD_TYPE_CARD_DOWNLOAD: // driver card
					/*
					 * wait for the card data first, then track its download
					 */
					this.activeStrategies.add(new DelayCalculationStrategy(
							DownloadNotification.DOWNLOAD_TYPE_CARD_DOWNLOAD, ESTIMATED_CARD_DELAY_MILLS));
					this.activeStrategies.add(new DriverCardDownloadCalculationStrategy());
					break;
				case BatchCommand.DOWNLOAD_TYPE_INTERNAL_DIAGNOSTICS:
					this.activeStrategies.add(new InternalDiagnosticsCalculationStrategy(DownloadNotification.DOWNLOAD_TYPE_INTERNAL_DIAGNOSTIC));
					break;
			}
		}
	}
	
	public int getMaxProgress() {
		// Example: 2 days of activities plus one generic command give 30 + 175 + 70 = 275.
		int max = this.activitiesDownloadTotalSteps + BASIC_STEPS_COUNT * BASIC_STEP_WEIGHT;
		for (final CalculationStrategy strategy : this.activeStrategies) {
			max += strategy.getMaxProgress();
		}
		return max;
	}
	
	public int getCurrentProgress() {
		// Both counters are already weighted, so they add directly to the strategy progress.
		int current = this.basicStepIndex + this.activitiesDownloadStepIndex;
		for (final CalculationStrategy strategy : this.activeStrategies) {
			current += strategy.getCurrentProgress();
		}
		return current;
	}

	/**
	 * Also marks the last received type as finished, since the final type in a download is never
	 * followed by a change of type.
	 */
	public void incrementBasicStepIndex() {
		this.basicStepIndex += BASIC_STEP_WEIGHT;
		for (final CalculationStrategy strategy : this.activeStrategies) {
			strategy.onDataDownloadFinished(this.lastDownloadedTrtp);
		}
	}
	
	public void incrementActivitiesDownloadStep() {
		this.activitiesDownloadStepIndex += ACTIVITY_STEP_WEIGHT;
	}
	
	public void onDataPending(final int trtp) {
		for (final CalculationStrategy strategy : this.activeStrategies) {
			strategy.onDataPending(trtp);
		}
	}
	
	public void onDataDownloaded(final byte[] buffer, final int offset,
			final int len, final int requestedInfo) {
		for (final CalculationStrategy strategy : this.activeStrategies) {
			if (this.lastDownloadedTrtp != requestedInfo) {
				/*
				 * data of another type has arrived, so the previous
				 * request is regarded as finished
				 */
				strategy.onDataDownloadFinished(this.lastDownloadedTrtp);
			}
			strategy.onDataDownloaded(buffer, offset, len, requestedInfo);
		}
		// Updated only after the loop, so every strategy compares against the same previous type.
		this.lastDownloadedTrtp = requestedInfo;
		if (Log.isLoggable(LOG_CAT, Log.DEBUG)) {
			Log.d(LOG_CAT, "onDataDownloaded (" + requestedInfo + ") total: " + this.getCurrentProgress() + "/" + this.getMaxProgress());
		}
	}
	
	/**
	 * Defines the operation on data buffer upon which 
	 * a progress may be decoded.
	 */
	public interface CalculationStrategy {
		void onDataPending(int trtp);
		void onDataDownloaded(byte[] buffer, int offset, int len, int requestedInfo);
		void onDataDownloadFinished(int requestedInfo);
		int getMaxProgress();
		int getCurrentProgress();
	}
	
	/**
	 * Calculates progress based on data blocks downloaded. 
	 */
	public static class GenericDownloadCalculationStrategy implements CalculationStrategy {
		private final int targetTrtp;
		private int currentProgress;
		
		public GenericDownloadCalculationStrategy(final int targetTrtp) {
			this.currentProgress = 0;
			this.targetTrtp = targetTrtp;
		}
		
		@Override
		public void onDataPending(final int trtp) { /* do nothing */ };
		
		@Override
		public void onDataDownloaded(final byte[] buffer, final int offset, final int len, int requestedInfo) {
			// Any non-empty chunk gives half of the 70 maximum; only finishing gives all of it.
			if (targetTrtp == requestedInfo) {
				if (len > 0) {
					currentProgress = BASIC_STEP_WEIGHT;
				}
			}
		}
		
		@Override
		public void onDataDownloadFinished(final int requestedInfo) {
			if (targetTrtp == requestedInfo) {
				currentProgress = this.getMaxProgress();
			}
		}
		
		@Override
		public int getMaxProgress() {
			return 2 * BASIC_STEP_WEIGHT;
		}
		
		@Override
		public int getCurrentProgress() {
			return Math.min(currentProgress, this.getMaxProgress());
		}
	}
	
	/**
	 * Calculates progress based on data size received. Progress is calculated
	 * as received data size divided by expected data size.
	 */
	public static class SizeCalculationStrategy implements CalculationStrategy {
		private final int maxSize;
		private final float scale;
		private final int targetTrtp;
		private int currentProgress;
		
		public SizeCalculationStrategy(final int targetTrtp, final int maxSize, final float scale) {
			this.currentProgress = 0;
			this.targetTrtp = targetTrtp;
			this.maxSize = maxSize;
			this.scale = scale; 
		}
		
		@Override
		public void onDataPending(final int trtp) { /* do nothing */ };
		
		@Override
		public void onDataDownloaded(final byte[] buffer, final int offset, final int len, final int requestedInfo) {
			if (this.targetTrtp == requestedInfo) {
				// Counts raw bytes; scaling is applied only when progress is read.
				currentProgress += len;
			}
		}
		
		@Override
		public void onDataDownloadFinished(final int requestedInfo) {
			if (this.targetTrtp == requestedInfo) {
				// Using maxSize makes the scaled current progress equal the scaled maximum.
				currentProgress = maxSize;
			}
		}
		
		@Override
		public int getMaxProgress() {
			// Example: 71023 * 0.02 = 1420.46, truncated to 1420.
			return (int)(this.maxSize * this.scale);
		}
		
		@Override
		public int getCurrentProgress() {
			final int scaleProgress = (int)(this.currentProgress * this.scale);
			return Math.min(scaleProgress, this.getMaxProgress());
		}
	}
	
	/**
	 * Calculates progress from the time elapsed while waiting for data,
	 * compared with an estimated duration.
	 */
	public static class DelayCalculationStrategy implements CalculationStrategy {
		private static final long MILLS_IN_HALF_SECOND = 500;
		private static final long TIMESTAMP_NOT_STARTED = 0;
		private static final long TIMESTAMP_FINISHED = -1; // all other values represent a timestamp, when delay has started
		private static final int WEIGHT_PER_HALF_SECOND = 8;
		
		private final long estimatedDuration;
		private final int maxProgress;
		private final int targetTrtp;
		private long startTimestamp;
		
		public DelayCalculationStrategy(final int targetTrtp, final long estimatedDuration) {
			this.startTimestamp = TIMESTAMP_NOT_STARTED;
			this.targetTrtp = targetTrtp;
			this.estimatedDuration = estimatedDuration;
			// With the card estimate: 18000 / 500 = 36 half-seconds, * 8 = 288.
			this.maxProgress = millisecondsToProgress(estimatedDuration);
		}
		
		private static int millisecondsToProgress(final long milliseconds) {
			// Integer division drops a partial half-second: 1499 ms gives 2, so 16 progress.
			final int halfSecLeft = (int)(milliseconds / MILLS_IN_HALF_SECOND);
			return halfSecLeft * WEIGHT_PER_HALF_SECOND;
		}
		
		@Override
		public void onDataPending(final int trtp) {
			// Only the first pending notice starts the clock; later ones do not restart it.
			if ((targetTrtp == trtp) && (startTimestamp == TIMESTAMP_NOT_STARTED)) {
				startTimestamp = SystemClock.elapsedRealtime();
			}
		}

		@Override
		public void onDataDownloaded(final byte[] buffer, final int offset, final int len, final int requestedInfo) {
			if (targetTrtp == requestedInfo) {
				if (len > 0) {
					// The first non-empty chunk ends the wait, and the delay then counts as fully
					// done.
					startTimestamp = TIMESTAMP_FINISHED;
				}
			}
		}

		@Override
		public void onDataDownloadFinished(final int requestedInfo) {
			if (targetTrtp == requestedInfo) {
				startTimestamp = TIMESTAMP_FINISHED;
			}
		}

		@Override
		public int getMaxProgress() {
			return maxProgress;
		}

		@Override
		public int getCurrentProgress() {
			int progress;
			if (startTimestamp == TIMESTAMP_NOT_STARTED) {
				progress = 0;
			}
			else if (startTimestamp == TIMESTAMP_FINISHED) {
				progress = maxProgress;
			}
			else {
				/* 
				 * in progress 
				 */
				final long timeElapsedMills = SystemClock.elapsedRealtime() - startTimestamp;
				// Example: 5000 ms elapsed gives 10 * 8 = 80, capped at the maximum.
				progress = Math.min(millisecondsToProgress(timeElapsedMills), maxProgress);
			}
			return progress;
		}
	}
	
	/**
	 * Calculates progress based on data size and signature size. Gets the
	 * number of speed blocks to retrieve from the first downloaded bytes.
	 * Progress is calculated as received data size divided by expected data size.
	 */
	public static class DetailedSpeedDownloadCalculationStrategy implements CalculationStrategy {
		public static final int SPEED_BLOCK_SIZE = 64;
		public static final int SIGNATURE_SIZE = 128;
		public static final int PROGRESS_SCALE = 5000;
		public static final int SID_AND_TRTP_LENGTH = 2;
		public static final int MAX_SIZE = 838; // progress used until the number of speed blocks is known
		public static final int NO_OF_SPEED_BLOCKS_START = 0;
		public static final int NO_OF_SPEED_BLOCKS_END = 1; // 2 bytes, big endian
		
		private int noOfSpeedBlocks;
		private int totalBytesDownloaded;
		private int maxProgress;
		private boolean isProgressAvailable;
		
		public DetailedSpeedDownloadCalculationStrategy() {
			this.noOfSpeedBlocks = 0;
			this.totalBytesDownloaded = 0;
			this.maxProgress = MAX_SIZE;
			this.isProgressAvailable = false;
		}
		
		@Override
		public void onDataPending(final int trtp) { /* do nothing */ };

		@Override
		public void onDataDownloaded(final byte[] str, final int offset, final int len,	final int trtp) {
			// Chunks of any other type and empty chunks are ignored.
			if (trtp == DownloadNotification.DOWNLOAD_TYPE_DETAILED_SPEED) {
				if (len > 0) {
					final int newTotalBytesDownloaded = totalBytesDownloaded + len;
					if (isProgressAvailable) {
						totalBytesDownloaded = newTotalBytesDownloaded; // already have progress in place
					}
					else if (len == SID_AND_TRTP_LENGTH) {
						totalBytesDownloaded = newTotalBytesDownloaded; // skip this block as we do not care about TRTP anyway
					}
					else {
						/*
						 * we don't have this yet, let's find out
						 */
						if (len == 1) {
							// The count is big-endian. A one-byte chunk at the very start is the
							// high byte, and a later one-byte chunk is the low byte.
							if (totalBytesDownloaded == 0) {
								// first read information about number of speed blocks
								this.noOfSpeedBlocks = (str[offset] & 0xFF) << 8;
							}
							else {
								// ending up reading number of blocks
								this.noOfSpeedBlocks |= str[offset] & 0xFF;
								isProgressAvailable = true;
								calculateProgress();
							}
						}
						else {
							/* 
							 * received both bytes of the number of speed blocks at once
							 */
							this.noOfSpeedBlocks = (str[offset] & 0xFF) << 8 | (str[offset + 1] & 0xFF);
							isProgressAvailable = true;
							calculateProgress();
						}
						totalBytesDownloaded = newTotalBytesDownloaded;
						if (Log.isLoggable(LOG_CAT, Log.DEBUG)) {
							Log.d(LOG_CAT, "DetailedSpeedDownloadCalculationStrategy.onDataDownloaded: " + 
									this.getCurrentProgress() + "/" + this.getMaxProgress());
						}
					}
				}
			}
		}
		
		@Override
		public void onDataDownloadFinished(final int requestedInfo) {
			if (requestedInfo == DownloadNotification.DOWNLOAD_TYPE_DETAILED_SPEED) {
				// Scaled back up so getCurrentProgress returns exactly the maximum.
				totalBytesDownloaded = this.getMaxProgress() * PROGRESS_SCALE;
			}
			if (Log.isLoggable(LOG_CAT, Log.DEBUG)) {
				Log.d(LOG_CAT, "DetailedSpeedDownloadCalculationStrategy.onDataDownloadFinished: " + 
						this.getCurrentProgress() + "/" + this.getMaxProgress());
			}
		}
		
		@Override
		public int getMaxProgress() {
			// The maximum is 838 until the count is known, so it can change once during the
			// download.
			return isProgressAvailable ? this.maxProgress : MAX_SIZE;
		}
		
		@Override
		public int getCurrentProgress() {
			return Math.min(totalBytesDownloaded / PROGRESS_SCALE, this.getMaxProgress());
		}
		
		private void calculateProgress() {
			// Example: 10000 blocks give 10000 * 64 + 128 = 640128, / 5000 = 128. 2732 blocks or
			// fewer give less than 35 and are raised to 35.
			this.maxProgress = this.noOfSpeedBlocks * SPEED_BLOCK_SIZE + SIGNATURE_SIZE;
			this.maxProgress = Math.max(BASIC_STEP_WEIGHT, this.maxProgress / PROGRESS_SCALE);
		}
	}
	
	/**
	 * Calculates driver card download progress from the card's application
	 * identification data.
	 */
	public static class DriverCardDownloadCalculationStrategy implements CalculationStrategy {

		private static final int CARD_TYPE_DRIVER = 1;
		private static final int CARD_TYPE_WORKSHOP = 2;
		
		private static final int MAX_CARD_DATA_SIZE = 968;
		private static final int BASIC_DRIVER_CARD_DATA_SIZE = 2659; 
		private static final int BASIC_WORKSHOP_CARD_DATA_SIZE = 3279;
		private static final int CARD_EVENT_RECORD_SIZE = 144;
		private static final int CARD_FAULT_RECORD_SIZE = 48;
		private static final int CARD_VEHICLE_RECORD_SIZE = 31;
		private static final int PLACE_RECORD_SIZE = 10;
		private static final int CALIBRATION_RECORD_SIZE = 105;
		
		private static final int CARD_TYPE_OFFSET = 0;
		private static final int NO_OF_EVENTS_PER_TYPE_OFFSET = 3;
		private static final int NO_OF_FAULTS_PER_TYPE_OFFSET = 4;
		private static final int ACTIVITY_STRUCTURE_LENGTH_OFFSET = 5; // size is 2 bytes
		private static final int NO_OF_CARD_VEHICLE_RECORDS_OFFSET = 7; // size is 2 bytes
		private static final int NO_OF_CARD_PLACE_RECORDS_OFFSET = 9;
		private static final int NO_OF_CALIBRATION_RECORDS_OFFSET = 10;
		
		private static final int PROGRESS_SCALE = 30;
		private static final int TLV_TAG_SIZE = 5;
		private static final int APPLICATION_IDENTIFICATION_SIZE = 11;
		/**
		 * Positions 48 to 58 are counted from the first byte of type 6 data received.
		 */
		private static final int APPLICATION_IDENTIFICATION_START = 48; // inclusive
		private static final int APPLICATION_IDENTIFICATION_END = 58; // inclusive
		
		private final byte[] identificationDataBuffer;
		private boolean isProgressAvailable;
		private int totalBytesDownloaded;
		private int cardSize;
		
		{
			this.identificationDataBuffer = new byte[APPLICATION_IDENTIFICATION_SIZE];
			this.isProgressAvailable = false;
			this.totalBytesDownloaded = 0;
			this.cardSize = 0;
		}
		
		@Override
		public void onDataPending(final int trtp) { /* do nothing */ };

		@Override
		public void onDataDownloaded(final byte[] str, final int offset, final int len, final int trtp) {
			if ((len > 0) && (trtp == DownloadNotification.DOWNLOAD_TYPE_CARD_DOWNLOAD)) {
				// first determine, how many bytes has been received so far
				final int newTotalBytesDownloaded = totalBytesDownloaded + len;
				if (isProgressAvailable) {
					totalBytesDownloaded = newTotalBytesDownloaded; // already have progress in place
					if (Log.isLoggable(LOG_CAT, Log.DEBUG)) {
						Log.d(LOG_CAT, "DriverCardDownloadCalculationStrategy.onDataDownloadFinished: " + 
								this.getCurrentProgress() + "/" + this.getMaxProgress());
						Log.d(LOG_CAT, "this.totalBytesDownloaded: " + this.totalBytesDownloaded);
					}
					return;
				}
				/*
				 * we don't have the progress yet, let's find out
				 */
				if (newTotalBytesDownloaded < APPLICATION_IDENTIFICATION_START + 1) {
					totalBytesDownloaded = newTotalBytesDownloaded;
					return;
				}
				/*
				 * the Application Identification begins 48 bytes into the data
				 * and is 11 bytes long.
				 */
				if (totalBytesDownloaded < APPLICATION_IDENTIFICATION_START + 1) {
					// Example: with 40 bytes so far and a 20-byte chunk, reading starts 8 bytes in
					// and all 11 bytes are copied at once.
					final int indexStartRead = APPLICATION_IDENTIFICATION_START - totalBytesDownloaded;
					if (newTotalBytesDownloaded < APPLICATION_IDENTIFICATION_END + 1) {
						// Example: with 40 bytes so far and a 12-byte chunk, 12 - 8 = 4 bytes go
						// to buffer positions 0 to 3.
						final int readable = len - indexStartRead;
						System.arraycopy(
								str, offset + indexStartRead, // index to start read in given array + offset
								identificationDataBuffer, 0, // index to start write in own destination array
								readable);
					}
					else {
						/* 
						 * got final size of data
						 */
						System.arraycopy(
								str, offset + indexStartRead, // index to start read in given array + offset
								identificationDataBuffer, 0, // index to start write in own destination array
								APPLICATION_IDENTIFICATION_SIZE);
						isProgressAvailable = true;
						calculateProgress();
					}
				}
				else {
					// Continues where the previous chunk stopped. With 52 bytes so far, writing
					// starts at position 4, and a chunk reaching 59 bytes copies 59 - 52 = 7.
					final int bufferIndexWrite = totalBytesDownloaded - APPLICATION_IDENTIFICATION_START;
					if (newTotalBytesDownloaded >= APPLICATION_IDENTIFICATION_END + 1) {
						// got final size
						final int writable = APPLICATION_IDENTIFICATION_END + 1 - totalBytesDownloaded;
						System.arraycopy(
								str, offset, // index to start read in given array + offset
								identificationDataBuffer, bufferIndexWrite, // index to start write in own destination array
								writable);
						isProgressAvailable = true;
						calculateProgress();
					}
					else {
						// still haven't got enough data
						System.arraycopy(
								str, offset, // index to start read in given array + offset
								identificationDataBuffer, bufferIndexWrite, // index to start write in own destination array
								len);
					}
				}
				totalBytesDownloaded = newTotalBytesDownloaded;
			}
		}
		
		@Override
		public void onDataDownloadFinished(int requestedInfo) {
			if (requestedInfo == DownloadNotification.DOWNLOAD_TYPE_CARD_DOWNLOAD) {
				// Scaled so that current progress equals the maximum.
				totalBytesDownloaded = this.getMaxProgress() * PROGRESS_SCALE;
			}
		}
		
		@Override
		public int getMaxProgress() {
			// The maximum is 968 until the identification has been parsed.
			return isProgressAvailable ? this.cardSize : MAX_CARD_DATA_SIZE;
		}
		
		@Override
		public int getCurrentProgress() {
			return Math.min(totalBytesDownloaded / PROGRESS_SCALE, this.getMaxProgress());
		}
		
		private void calculateProgress() {
			// Any card type other than driver gets the fixed 968.
			if (identificationDataBuffer[CARD_TYPE_OFFSET] == CARD_TYPE_DRIVER) {
				final int noOfCardEventRecords = identificationDataBuffer[NO_OF_EVENTS_PER_TYPE_OFFSET];
				final int noOfCardFaultRecords = identificationDataBuffer[NO_OF_FAULTS_PER_TYPE_OFFSET];
				final int activityStructureLength = DataTypeUtility.twoBytesToInt(identificationDataBuffer, ACTIVITY_STRUCTURE_LENGTH_OFFSET);
				final int noOfCardVehicleRecords = DataTypeUtility.twoBytesToInt(identificationDataBuffer, NO_OF_CARD_VEHICLE_RECORDS_OFFSET);
				final int noOfCardPlaceRecords = identificationDataBuffer[NO_OF_CARD_PLACE_RECORDS_OFFSET];
				// Example: 6 events, 12 faults, activity length 5000, 84 vehicles and 112 places
				// give 2659 + 864 + 576 + 5000 + 2604 + 1120 = 12823.
				this.cardSize = 
						BASIC_DRIVER_CARD_DATA_SIZE + 
						noOfCardEventRecords * CARD_EVENT_RECORD_SIZE +
						noOfCardFaultRecords * CARD_FAULT_RECORD_SIZE +
						activityStructureLength +
						noOfCardVehicleRecords * CARD_VEHICLE_RECORD_SIZE +
						noOfCardPlaceRecords * PLACE_RECORD_SIZE;
				if (Log.isLoggable(LOG_CAT, Log.DEBUG)) {
					Log.d(LOG_CAT, "DriverCardDownloadCalculationStrategy.calculateProgress: this.cardSize = " + this.cardSize);
				}
				// 12823 / 30 = 427. Any result below 35 after division is raised to 35.
				this.cardSize = Math.max(BASIC_STEP_WEIGHT, this.cardSize / PROGRESS_SCALE);
			}
			else {
				/*
				 * regarded as workshop card
				 */
				this.cardSize = MAX_CARD_DATA_SIZE;
			}
		}
	}
	
	/**
	 * Calculates internal diagnostics progress from a fixed estimate of the
	 * downloaded data size.
	 */
	public static class InternalDiagnosticsCalculationStrategy extends SizeCalculationStrategy {
		/**
		 * Estimated size of the internal diagnostics data in bytes.
		 */
		private static final int ESTIMATED_INTERNAL_DIAGNOSTICS_FILE_SIZE = 71023;
		
		public InternalDiagnosticsCalculationStrategy(final int targetTrtp) {
			// The maximum is 1420, so each 50 bytes received add one step.
			super(targetTrtp, ESTIMATED_INTERNAL_DIAGNOSTICS_FILE_SIZE, 0.02f);
		}
	}
}
