/*
 * Estimates time counters while no live data arrives. It takes one saved snapshot of RDIValues and
 * ages it by the minutes elapsed since a stored start time stamp. createNew persists the snapshot
 * and start time under the "OFFLINE_" key prefix, and restore rebuilds an instance from that saved
 * state. After start, onInterpolateData runs at once on the caller's thread, then re-posts itself
 * on the Handler every 5000 ms, each time recomputing from the unchanged snapshot and passing the
 * result to the listener. stop only clears a flag, so the chain ends at the next scheduled run.
 */
package se.galvilor.stoneridge.dds.android;

import android.content.SharedPreferences;
import android.os.Handler;

import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class OfflineInterpolator {

    /**
     * Receives each interpolated result. The same RDIValues instance is passed on every tick and
     * is refilled on the next one, so a listener that keeps data must copy it.
     */
    public static interface OfflineInterpolatorClientListener {
        void onOfflineDDSInterpolated(RDIValues offlineDDSData);
    }

    private static final long DELAY_BETWEEN_DATA_INTERPOLATIONS = 5000; // Milliseconds.

    private static final String PREF_KEY_PREFIX_OFFLINE = "OFFLINE_";

    /**
     * onInterpolateData reads the start time back from preferences on every tick instead of
     * holding it in a field.
     */
    public static final String PREF_KEY_OFFLINE_START_TIME_STAMP = PREF_KEY_PREFIX_OFFLINE + "START_TIME_STAMP";

    /**
     * Indexes into the array built by determineSelectedPriority: 0 is continuous driving, 1 daily
     * driving and 2 two-week driving. Indexes 3 to 5 have no constant.
     */
    private static final int PRIORITY_1 = 0;
    private static final int PRIORITY_2 = 1;
    private static final int PRIORITY_3 = 2;

    private final SharedPreferences mPreferences;
    private final Handler mHandler;
    /**
     * The base the counters are aged from. Nothing in this class modifies it after construction,
     * so each tick starts again from the same values instead of piling up changes.
     */
    private final RDIValues mInitialDataEntry;
    private OfflineInterpolatorClientListener mListener;

    /**
     * Kept as one final instance so that removeCallbacks in onInterpolateData can find and drop an
     * already posted run before posting again.
     */
    private final Runnable mInterpolateDataRunnable = new Runnable() {
        @Override
        public void run() {
            onInterpolateData();
        }
    };

    /**
     * When this is false, a pending run neither notifies nor reschedules, which is how the loop
     * ends.
     */
    private boolean mIsStarted = false;

    private final RDIValues notificationDataEntry = new RDIValues();

    private OfflineInterpolator(RDIValues initialState, Handler handler, SharedPreferences preferences) {
        mHandler = handler;
        mInitialDataEntry = new RDIValues();
        mInitialDataEntry.copyFrom(initialState);
        mPreferences = preferences;
    }

    /**
     * Restores a new offline DDS data calculator using saved preferences.
     *
     * @param handler        A handler.
     * @param preferences    Shared Preferences instance.
     */
    public static OfflineInterpolator restore(Handler handler, SharedPreferences preferences) {
        if (handler == null) {
            throw new IllegalArgumentException("handler parameter cannot be null.");
        }
        if (preferences == null) {
            throw new IllegalArgumentException("preferences parameter cannot be null.");
        }

        // Reads back the snapshot that createNew wrote under the same prefix. The start time stamp
        // is not read here but on each tick.
        RDIValues initialDataEntry = RDIValues.deserializeRDIValuesFromSharedPreferences(preferences, PREF_KEY_PREFIX_OFFLINE);
        return new OfflineInterpolator(initialDataEntry, handler, preferences);
    }

    /**
     * Creates a new offline DDS data calculator.
     *
     * @param initialState   Initial DDS values.
     * @param handler        A handler.
     * @param preferences    Shared Preferences instance.
     * @param currentTime    Current time stamp.
     */
    public static OfflineInterpolator createNew(
            RDIValues initialState,
            Handler handler,
            SharedPreferences preferences,
            long currentTime) {
        if (initialState == null) {
            throw new IllegalArgumentException("initialState parameter cannot be null.");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler parameter cannot be null.");
        }
        if (preferences == null) {
            throw new IllegalArgumentException("preferences parameter cannot be null.");
        }

        // commit writes synchronously, so the snapshot and start time are stored before the
        // instance is returned and a later restore can find them. The boolean result of commit is
        // not checked.
        SharedPreferences.Editor editor = preferences.edit();
        initialState.serializeRDIValuesToSharedPreferences(editor, PREF_KEY_PREFIX_OFFLINE);
        editor.putLong(PREF_KEY_OFFLINE_START_TIME_STAMP, currentTime);
        editor.commit();
        return new OfflineInterpolator(initialState, handler, preferences);
    }

    private void onInterpolateData() {
        if (mIsStarted) {
            // Compute new values.
            long initialTimeStamp = mPreferences.getLong(PREF_KEY_OFFLINE_START_TIME_STAMP, 0L);
            // Integer division drops partial minutes, so 2.5 minutes elapsed counts as 2. If no
            // start time was saved, the default of 0 makes the elapsed time count from the epoch.
            int timeElapsedMinutes = (int) ((System.currentTimeMillis() - initialTimeStamp) / Constants.MILLS_IN_ONE_MINUTE);

            // Recalculate Extended Dds values basing on first read dds values and time elapsed from entering offline mode.
            notificationDataEntry.copyFrom(mInitialDataEntry);

            // These are effected by time elapsed.
            notificationDataEntry.setTLSNDRMinutes(Math.max(mInitialDataEntry.getTLSNDRMinutes() - timeElapsedMinutes, 0));

            // Countdowns are clamped at zero. With 30 minutes left and 45 elapsed, max(30 - 45, 0)
            // gives 0 rather than -15.
            notificationDataEntry.setTLSNWRMinutes(Math.max(mInitialDataEntry.getTLSNWRMinutes() - timeElapsedMinutes, 0));

            // This counter grows by the elapsed minutes whatever the work state is.
            notificationDataEntry.setCOATMinutes(mInitialDataEntry.getCOATMinutes() + timeElapsedMinutes);

            notificationDataEntry.setD1REMDRminutes(Math.max(mInitialDataEntry.getD1REMDRminutes() - timeElapsedMinutes, 0));

            // determineSelectedPriority returns 0 to 5, so isBreakPossible is true only when the
            // tightest limit is continuous, daily or two-week driving. Remaining times {40, 100,
            // 500, 300, 60, 900} select 0 and allow a break; all six at 0 select 5 and allow none.
            int priority = determineSelectedPriority(mInitialDataEntry);
            boolean isBreakPossible = (priority == PRIORITY_3) || (priority == PRIORITY_1) || (priority == PRIORITY_2);
            boolean isPoaAsBreak = (isBreakPossible && mInitialDataEntry.getD1WSType() == 1);

            // Rest counters advance only when the snapshot's D1WSType is 0, or when it is 1 and a
            // break is possible. Any other state leaves these fields as aged above.
            if (mInitialDataEntry.getD1WSType() == 0 || isPoaAsBreak) {
                notificationDataEntry.setCUBTMinutes(mInitialDataEntry.getCUBTMinutes() + timeElapsedMinutes);
                notificationDataEntry.setCORTMinutes(mInitialDataEntry.getCORTMinutes() + timeElapsedMinutes);
                notificationDataEntry.setWTCUBTminutes(notificationDataEntry.getWTCUBTminutes() + timeElapsedMinutes); // Currently increasing without limit.

                // The three checks are not exclusive. A break long enough for several applies all
                // of their resets, and the last matching block sets TLSNDR last.
                if (notificationDataEntry.getCUBTMinutes() >= Constants.NORMAL_BREAK) {
                    notificationDataEntry.setCODTMinutes(0);
                    notificationDataEntry.setWTCOWTminutes(0);
                }

                // Thresholds come from the snapshot. With CUBT 500 in the snapshot, 100 minutes
                // elapsed and MINDR 540, the sum of 600 meets the threshold and resets the daily
                // counters.
                if (notificationDataEntry.getCUBTMinutes() >= mInitialDataEntry.getMINDRMinutes()) {
                    notificationDataEntry.setTLSNDRMinutes(Constants.NORMAL_DAILY_WORK_DURATION_IN_MINUTES); // 13 hours.
                    notificationDataEntry.setCUDDTMinutes(0);
                    notificationDataEntry.setWTCOWTminutes(0);
                    notificationDataEntry.setWTCUDWTminutes(0);
                }

                if (notificationDataEntry.getCUBTMinutes() >= mInitialDataEntry.getMINWRMinutes()) {
                    notificationDataEntry.setTLSNDRMinutes(Constants.NORMAL_DAILY_WORK_DURATION_IN_MINUTES);
                    notificationDataEntry.setTLSNWRMinutes(780);
                    notificationDataEntry.setCUDDTMinutes(0);
                    notificationDataEntry.setCUWDTMinutes(0);
                    notificationDataEntry.setWTCOWTminutes(0);
                    notificationDataEntry.setWTCUDWTminutes(0);
                    notificationDataEntry.setWTCUWWTminutes(0);
                }
            }

            // If we should keep going, send the notification data to the client.
            try {
                // A null listener only skips delivery; the loop keeps rescheduling.
                if (mListener != null) {
                    mListener.onOfflineDDSInterpolated(notificationDataEntry);
                }
            } finally {
                // Schedule new data interpolation.
                mHandler.removeCallbacks(mInterpolateDataRunnable);
                // Removing pending runs before posting means that calling start while a run is
                // queued still leaves one chain, not two. Being in finally, this also happens when
                // the listener throws, though the exception still propagates.
                mHandler.postDelayed(mInterpolateDataRunnable, DELAY_BETWEEN_DATA_INTERPOLATIONS);
            }
        }
    }

    /**
     * Sets the listener that will receive the DDS data notifications.
     *
     * @param listener    A listener.
     */
    public void setListener(OfflineInterpolatorClientListener listener) {
        mListener = listener;
    }

    /**
     * Start doing lots of work.
     */
    public synchronized void start() {
        // A loop is started only when none is running. The first interpolation, and so the first
        // listener callback, runs synchronously on the calling thread.
        if (!mIsStarted) {
            mIsStarted = true;

            // Kick off!
            onInterpolateData();
        }
    }

    /**
     * Stop doing lots of work.
     */
    public void stop() {
        // No callbacks are removed here. An already posted run may still fire, but it sees the
        // cleared flag and stops.
        mIsStarted = false;
    }

    /**
     * Returns the index of the smallest remaining time. Because of <=, ties go to the later index:
     * all zero gives 5. It is never -1, since every entry is at most Integer.MAX_VALUE.
     */
    private static int determineSelectedPriority(RDIValues data) {
        int continiousDrivingTimeRemaining = Utility.nonNegative(Constants.MAX_DRIVE_TIME - data.getCODTMinutes());
        int dailyDrivingTimeRemaining = Utility.nonNegative(data.getMDDTMinutes() - data.getCUDDTMinutes());
        int remaining2wTime = Utility.nonNegative(Constants.MAX_2_WEEK_DRIVE_TIME - data.getCU2WDTMinutes());
        int remaining7dTime = Utility.nonNegative(Constants.MAX_1_WEEK_DRIVE_TIME - data.getCUWDTMinutes());
        int timeUntilNewDrivingPeriod = Utility.nonNegative(data.getTLSNDRMinutes());
        int timeUntilNewWeeklyPeriod = Utility.nonNegative(data.getTLSNWRMinutes());

        int [] priorities = new int [] {
                continiousDrivingTimeRemaining,
                dailyDrivingTimeRemaining,
                remaining2wTime,
                remaining7dTime,
                timeUntilNewDrivingPeriod,
                timeUntilNewWeeklyPeriod
        };

        int leastRemainingTime = Integer.MAX_VALUE;
        int selectedPriority = -1;
        for (int i = 0; i < priorities.length; i++) {
            // Using <= lets a later equal entry replace an earlier one, so {10, 10, 50, 50, 50,
            // 50} yields 1, not 0.
            if (priorities[i] <= leastRemainingTime) {
                leastRemainingTime = priorities[i];
                selectedPriority = i;
            }
        }

        return selectedPriority;
    }

}
