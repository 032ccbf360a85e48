/*
 * Holds one snapshot of tachograph state: time limits, rest availability and duration options,
 * warning codes, modes, the current time, two activity schedules and five DDSActivity slots. Each
 * setter stores a value only when it differs and then calls setChanged on the ObservableAdaptee
 * with that field's change flag. No setter calls notifyObservers itself. notifyObservers first
 * notifies the five activity slots, then the model observers, and last the optional
 * DomainModelListener. updateFrom copies another model through these setters, and
 * fillWearableDdsData packs the state into a WearableDdsData, using MIN_VALUE sentinels for rests
 * that are not available.
 */
package se.galvilor.stoneridge.dds.android.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.util.Arrays;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

/**
 * Tachograph Domain Model that represents a model of a vehicle Tachograph.
 */
public final class DDSDomainModel implements DomainModel {

    /**
     * Warning raised by the app; fillWearableDdsData sends it only when mRdiWarningCode equals
     * Constants.WARNING_CODE_NONE.
     */
    private int mAppWarningCode;

    private int mBreakDurationSelected;

    private int mBreakTimeToday;

    private int mDailyDriveTimeRemaining;

    private int mDailyRestDurationSelected;

    /**
     * Single optional callback invoked at the end of notifyObservers; it is null by default, which
     * skips it, and setting a new one replaces the old.
     */
    private DomainModelListener mDomainModelListener;

    private int mExtendedDaysConsumed;

    private int mFerryInterruptionRemaining;

    private int mFerryRestRemaining;

    private boolean mIsBreakAvailable;

    private boolean mIsDailyRestAvailable;

    private boolean mIsWeeklyRestAvailable;

    /**
     * Takes precedence over mAppWarningCode when fillWearableDdsData chooses the warning to send.
     */
    private int mRdiWarningCode;

    private int mReducedRestsConsumed;

    private int mSessionDriveTimeRemaining;

    private int mSessionWorkTimeRemaining;

    private int mWeeklyDriveTimeRemaining;

    private int mWeeklyRestDurationSelected;

    private int mWeeklyWorkTimeRemaining;

    /**
     * Backing list for the DDS schedule; only setDDSActivitySchedule writes to it, and the
     * capacity of 10 is an initial size, not a limit.
     */
    private final List<DDSActivity> mDDSActivitySchedule = new ArrayList<>(10);

    /**
     * Read-only view handed to callers; it is also the lock that setDDSActivitySchedule holds
     * while it replaces the contents.
     */
    private final List<DDSActivity> mDDSActivityScheduleReadonly = Collections.unmodifiableList(mDDSActivitySchedule);

    /**
     * Backing list for the WTD schedule, paired with its read-only view and lock exactly like the
     * DDS pair above.
     */
    private final List<DDSActivity> mWTDActivitySchedule = new ArrayList<>(10);

    private final List<DDSActivity> mWTDActivityScheduleReadonly = Collections.unmodifiableList(mWTDActivitySchedule);

    /**
     * Starts as READY; setTachographStatus reports changes under CHANGE_FLAG_CARD_SLOT_STATUS.
     */
    private TachograpgStatus mTachographStatus = TachograpgStatus.READY;

    private boolean mIsWtdEnabled = false;

    /**
     * Defaults to true, so a new model reports version 7.5 until a setter or updateFrom changes
     * it.
     */
    private boolean mIsTachographVersion75 = true;

    /**
     * Final and updated in place by setCurrentDDSTime; it starts at the instant this model is
     * constructed and is only handed out as a clone.
     */
    private final Date mCurrentDDSTime = new Date();

    /**
     * Holds the observers and change flags; setters call setChanged on it, and notifyObservers
     * passes this model to its observers.
     */
    private final ObservableAdaptee<DomainModel> mObservableAdaptee = new ObservableAdaptee<>();

    /**
     * The five activity slots are final objects created with this model as owner; nothing replaces
     * them, updateFrom copies into them, and the getters hand out these same instances.
     */
    private final DDSActivity mCurrentDDSActivity = new DDSActivity(this);

    private final DDSActivity mNextDDSActivity = new DDSActivity(this);

    private final DDSActivity mNearestBreakActivity = new DDSActivity(this);

    private final DDSActivity mNearestDailyRestActivity = new DDSActivity(this);

    private final DDSActivity mNearestWeeklyRestActivity = new DDSActivity(this);

    /**
     * Duration option arrays start empty; setDurationsArray overwrites or replaces them, and the
     * getters return Arrays.copyOf results.
     */
    private int[] mBreakDurations = new int[0];

    private int[] mDailyRestDurations = new int[0];

    private int[] mWeeklyRestDurations = new int[0];

    /**
     * Defaults to BREAK; setRestTypeSelected only accepts BREAK, DAILY_REST, WEEKLY_REST and
     * WAIT_FOR_UTC_WEEK.
     */
    private DDSActivityType mRestTypeSelected = DDSActivityType.BREAK;

    private boolean mIsDataAvailable = false;

    private boolean mInOfflineMode = false;

    private boolean mInDemoMode = false;

    private boolean mInFerryMode = false;

    public DDSDomainModel() {
    }

    /**
     * Reads the current, next and nearest-rest activities as live slot objects, so the output
     * reflects their state at the moment of the call. A rest that is not available is sent as
     * Long.MIN_VALUE for its time and Integer.MIN_VALUE for its duration.
     */
    @Override
    public void fillWearableDdsData(final WearableDdsData wearableDdsData) {
        final DDSActivity currentActivity = getCurrentDDSActivity();
        final DDSActivity nextActivity = getNextDDSActivity();

        // Sent as milliseconds since the epoch; getCurrentDDSTime clones the stored Date on this
        // and every later call here.
        wearableDdsData.setCurrentDdsTime(getCurrentDDSTime().getTime());
        wearableDdsData.setInDemoMode(inDemoMode());
        wearableDdsData.setTachographVersion75(isTachographVersion75());
        wearableDdsData.setNextActivityStatus(nextActivity.getDDSActivityType().toWearableDdsDataStatusCode());
        wearableDdsData.setCurrentActivityRemainingTime(currentActivity.getTimeRemainingUntilEnd());
        wearableDdsData.setCurrentActivityDuration(currentActivity.getDuration());
        wearableDdsData.setCurrentActivityStatus(currentActivity.getDDSActivityType().toWearableDdsDataStatusCode());
        // The RDI code wins unless it equals WARNING_CODE_NONE. For example, an RDI code of NONE
        // with an app code of 5 sends 5, while an RDI code of 3 with an app code of 5 sends 3.
        wearableDdsData.setWarningCode(getRdiWarningCode() != Constants.WARNING_CODE_NONE ? getRdiWarningCode() : getAppWarningCode());

        // Switches on the same slot object as currentActivity. During a rest or break, an
        // available rest is reported as starting now, at the current DDS time.
        switch (getCurrentDDSActivity().getDDSActivityType()) {
            case BREAK:
            case DAILY_REST:
            case WEEKLY_REST:
            case AVAILABLE_BREAK:
                final long currentTime = getCurrentDDSTime().getTime();
                if (isBreakAvailable()) {
                    wearableDdsData.setBreakTime(currentTime);
                } else {
                    wearableDdsData.setBreakTime(Long.MIN_VALUE);
                }
                if (isDailyRestAvailable()) {
                    wearableDdsData.setDailyRestTime(currentTime);
                } else {
                    wearableDdsData.setDailyRestTime(Long.MIN_VALUE);
                }
                if (isWeeklyRestAvailable()) {
                    wearableDdsData.setWeeklyRestTime(currentTime);
                } else {
                    wearableDdsData.setWeeklyRestTime(Long.MIN_VALUE);
                }
                break;
            // For any other activity type, each available rest is reported at the start time of
            // its nearest rest activity.
            default:
                if (isBreakAvailable()) {
                    wearableDdsData.setBreakTime(getNearestBreakActivity().getStartTime().getTime());
                } else {
                    wearableDdsData.setBreakTime(Long.MIN_VALUE);
                }
                if (isDailyRestAvailable()) {
                    wearableDdsData.setDailyRestTime(getNearestDailyRestActivity().getStartTime().getTime());
                } else {
                    wearableDdsData.setDailyRestTime(Long.MIN_VALUE);
                }
                if (isWeeklyRestAvailable()) {
                    wearableDdsData.setWeeklyRestTime(getNearestWeeklyRestActivity().getStartTime().getTime());
                } else {
                    wearableDdsData.setWeeklyRestTime(Long.MIN_VALUE);
                }
                break;
        }

        // Uses the same four types as the switch above; any other type leaves the switch with the
        // flag still false, since there is no default branch.
        boolean currentActivityIsRestOrBreak = false;
        switch (currentActivity.getDDSActivityType()) {
            case BREAK:
            case DAILY_REST:
            case WEEKLY_REST:
            case AVAILABLE_BREAK:
                currentActivityIsRestOrBreak = true;
        }

        // During a rest, the duration sent is what remains of the nearest activity; otherwise it
        // is the full duration. For example, a nearest break with duration 45 and 20 left sends 20
        // while on a break and 45 while driving.
        if (isBreakAvailable()) {
            final int breakDuration;
            if (currentActivityIsRestOrBreak) {
                breakDuration = getNearestBreakActivity().getTimeRemainingUntilEnd();
            } else {
                breakDuration = getNearestBreakActivity().getDuration();
            }
            wearableDdsData.setBreakDuration(breakDuration);
        } else {
            wearableDdsData.setBreakDuration(Integer.MIN_VALUE);
        }
        if (isDailyRestAvailable()) {
            final int restDuration;
            if (currentActivityIsRestOrBreak) {
                restDuration = getNearestDailyRestActivity().getTimeRemainingUntilEnd();
            } else {
                restDuration = getNearestDailyRestActivity().getDuration();
            }
            wearableDdsData.setDailyRestDuration(restDuration);
        } else {
            wearableDdsData.setDailyRestDuration(Integer.MIN_VALUE);
        }
        if (isWeeklyRestAvailable()) {
            final int restDuration;
            if (currentActivityIsRestOrBreak) {
                restDuration = getNearestWeeklyRestActivity().getTimeRemainingUntilEnd();
            } else {
                restDuration = getNearestWeeklyRestActivity().getDuration();
            }
            wearableDdsData.setWeeklyRestDuration(restDuration);
        } else {
            wearableDdsData.setWeeklyRestDuration(Integer.MIN_VALUE);
        }

        // Remaining limits are copied as stored, with no availability check or sentinel.
        wearableDdsData.setDriveSession(getSessionDriveTimeRemaining());
        wearableDdsData.setDriveDaily(getDailyDriveTimeRemaining());
        wearableDdsData.setDriveWeekly(getWeeklyDriveTimeRemaining());
        wearableDdsData.setWorkSession(getSessionWorkTimeRemaining());
        wearableDdsData.setWorkWeekly(getWeeklyWorkTimeRemaining());
    }

    @Override
    public boolean isWtdEnabled() {
        return mIsWtdEnabled;
    }

    @Override
    public void setTachographVersion75(final boolean isTachographVersion75) {
        // Every setter of this form follows the same pattern. An equal value returns without
        // raising a flag, and a new value is stored before setChanged, so updateFrom flags only
        // the fields that differ.
        if (mIsTachographVersion75 != isTachographVersion75) {
            mIsTachographVersion75 = isTachographVersion75;
            mObservableAdaptee.setChanged(CHANGE_FLAG_IS_TACHOGRAPH_VERSION_7_5);
        }
    }

    @Override
    public boolean isTachographVersion75() {
        return mIsTachographVersion75;
    }

    @Override
    public void setWtdEnabled(final boolean isWtdEnabled) {
        if (mIsWtdEnabled != isWtdEnabled) {
            mIsWtdEnabled = isWtdEnabled;
            mObservableAdaptee.setChanged(CHANGE_FLAG_IS_WTD_ENABLED);
        }
    }

    @Override
    public int getFerryInterruptionRemaining() {
        return mFerryInterruptionRemaining;
    }

    @Override
    public void setFerryInterruptionRemaining(final int ferryInterruptionRemaining) {
        if (mFerryInterruptionRemaining != ferryInterruptionRemaining) {
            mFerryInterruptionRemaining = ferryInterruptionRemaining;
            mObservableAdaptee.setChanged(CHANGE_FLAG_FERRY_INTERRUPTION_REMAINING);
        }
    }

    @Override
    public void setTachographStatus(final TachograpgStatus tachographStatus) {
        if (mTachographStatus != tachographStatus) {
            mTachographStatus = tachographStatus;
            mObservableAdaptee.setChanged(CHANGE_FLAG_CARD_SLOT_STATUS);
        }
    }

    @Override
    public TachograpgStatus getTachographStatus() {
        return mTachographStatus;
    }

    @Override
    public void setRdiWarningCode(final int rdiWarningCode) {
        if (mRdiWarningCode != rdiWarningCode) {
            mRdiWarningCode = rdiWarningCode;
            mObservableAdaptee.setChanged(CHANGE_FLAG_RDI_WARNING_CODE);
        }
    }

    @Override
    public int getRdiWarningCode() {
        return mRdiWarningCode;
    }

    @Override
    public void setAppWarningCode(final int appWarningCode) {
        if (mAppWarningCode != appWarningCode) {
            mAppWarningCode = appWarningCode;
            mObservableAdaptee.setChanged(CHANGE_FLAG_APP_WARNING_CODE);
        }
    }

    @Override
    public int getAppWarningCode() {
        return mAppWarningCode;
    }


    @Override
    public boolean inFerryMode() {
        return mInFerryMode;
    }

    @Override
    public void setFerryMode(final boolean isInFerryMode) {
        if (mInFerryMode != isInFerryMode) {
            mInFerryMode = isInFerryMode;
            mObservableAdaptee.setChanged(CHANGE_FLAG_FERRY_MODE);
        }
    }

    @Override
    public boolean inDemoMode() {
        return mInDemoMode;
    }

    @Override
    public void setDemoMode(final boolean inDemoMode) {
        if (mInDemoMode != inDemoMode) {
            mInDemoMode = inDemoMode;
            mObservableAdaptee.setChanged(CHANGE_FLAG_IN_DEMO_MODE);
        }
    }

    @Override
    public boolean inOfflineMode() {
        return mInOfflineMode;
    }

    @Override
    public void setOfflineMode(final boolean inOfflineMode) {
        if (mInOfflineMode != inOfflineMode) {
            mInOfflineMode = inOfflineMode;
            mObservableAdaptee.setChanged(CHANGE_FLAG_IN_OFFLINE_MODE);
        }
    }

    @Override
    public boolean isDataAvailable() {
        return mIsDataAvailable;
    }

    @Override
    public void setDataAvailable(final boolean isDataAvailable) {
        if (mIsDataAvailable != isDataAvailable) {
            mIsDataAvailable = isDataAvailable;
            mObservableAdaptee.setChanged(CHANGE_FLAG_IS_DATA_AVAILABLE);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off the callback in notifyObservers.
     */
    public void setDomainModelListener(final DomainModelListener listener) {
        mDomainModelListener = listener;
    }

    @Override
    public int[] getBreakDurations() {
        // Returns Arrays.copyOf of the stored array at full length; setDurationsArray may later
        // overwrite the stored array in place.
        return Arrays.copyOf(mBreakDurations, mBreakDurations.length);
    }

    @Override
    public void setBreakDurations(final int[] breakDurations) {
        // Stores back whatever setDurationsArray returns; a null argument throws
        // IllegalArgumentException.
        mBreakDurations = setDurationsArray(mBreakDurations, breakDurations, CHANGE_FLAG_BREAK_DURATIONS);
    }

    @Override
    public int[] getDailyRestDurations() {
        return Arrays.copyOf(mDailyRestDurations, mDailyRestDurations.length);
    }

    @Override
    public void setDailyRestDurations(final int[] dailyRestDurations) {
        mDailyRestDurations = setDurationsArray(mDailyRestDurations, dailyRestDurations, CHANGE_FLAG_DAILY_REST_DURATIONS);
    }

    @Override
    public int[] getWeeklyRestDurations() {
        return Arrays.copyOf(mWeeklyRestDurations, mWeeklyRestDurations.length);
    }

    @Override
    public void setWeeklyRestDurations(final int[] weeklyRestDurations) {
        mWeeklyRestDurations = setDurationsArray(mWeeklyRestDurations, weeklyRestDurations, CHANGE_FLAG_WEEKLY_REST_DURATIONS);
    }

    @Override
    public int getBreakDurationSelected() {
        return mBreakDurationSelected;
    }

    @Override
    public void setBreakDurationSelected(final int duration) {
        if (mBreakDurationSelected != duration) {
            mBreakDurationSelected = duration;
            mObservableAdaptee.setChanged(CHANGE_FLAG_BREAK_DURATION_SELECTED);
        }
    }

    @Override
    public int getDailyRestDurationSelected() {
        return mDailyRestDurationSelected;
    }

    @Override
    public void setDailyRestDurationSelected(final int duration) {
        if (mDailyRestDurationSelected != duration) {
            mDailyRestDurationSelected = duration;
            mObservableAdaptee.setChanged(CHANGE_FLAG_DAILY_REST_DURATION_SELECTED);
        }
    }

    @Override
    public int getWeeklyRestDurationSelected() {
        return mWeeklyRestDurationSelected;
    }

    @Override
    public void setWeeklyRestDurationSelected(final int duration) {
        if (mWeeklyRestDurationSelected != duration) {
            mWeeklyRestDurationSelected = duration;
            mObservableAdaptee.setChanged(CHANGE_FLAG_WEEKLY_REST_DURATION_SELECTED);
        }
    }

    @Override
    public DDSActivityType getRestTypeSelected() {
        return mRestTypeSelected;
    }

    @Override
    public void setRestTypeSelected(final DDSActivityType restType) {
        // Rejects null as IllegalArgumentException; without this check, the switch below would
        // throw NullPointerException.
        if (restType == null) {
            throw new IllegalArgumentException();
        }
        // Passing the current type returns without validation or flag. Only a change is checked
        // against the four allowed types, so AVAILABLE_BREAK, for example, throws
        // IllegalArgumentException and leaves the selection unchanged.
        if (!mRestTypeSelected.equals(restType)) {
            switch (restType) {
                case BREAK:
                case DAILY_REST:
                case WEEKLY_REST:
                case WAIT_FOR_UTC_WEEK:
                    mRestTypeSelected = restType;
                    mObservableAdaptee.setChanged(CHANGE_FLAG_SELECTED_REST_TYPE);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public boolean isBreakAvailable() {
        return mIsBreakAvailable;
    }

    @Override
    public void setBreakAvailable(final boolean isAvailable) {
        if (mIsBreakAvailable != isAvailable) {
            mIsBreakAvailable = isAvailable;
            mObservableAdaptee.setChanged(CHANGE_FLAG_IS_BREAK_AVAILABLE);
        }
    }

    @Override
    public boolean isDailyRestAvailable() {
        return mIsDailyRestAvailable;
    }

    @Override
    public void setDailyRestAvailable(final boolean isAvailable) {
        if (mIsDailyRestAvailable != isAvailable) {
            mIsDailyRestAvailable = isAvailable;
            mObservableAdaptee.setChanged(CHANGE_FLAG_IS_DAILY_REST_AVAILABLE);
        }
    }

    @Override
    public boolean isWeeklyRestAvailable() {
        return mIsWeeklyRestAvailable;
    }

    @Override
    public void setWeeklyRestAvailable(final boolean isAvailable) {
        if (mIsWeeklyRestAvailable != isAvailable) {
            mIsWeeklyRestAvailable = isAvailable;
            mObservableAdaptee.setChanged(CHANGE_FLAG_IS_WEEKLY_REST_AVAILABLE);
        }
    }

    /**
     * Replaces the contents while holding the read-only view's lock and always raises
     * CHANGE_FLAG_SCHEDULE, even for identical activities. Elements are added by reference, not
     * cloned. A null list makes addAll throw after clear has already emptied the schedule, and no
     * flag is raised.
     */
    @Override
    public void setDDSActivitySchedule(final List<DDSActivity> activities) {
        synchronized (mDDSActivityScheduleReadonly) {
            mDDSActivitySchedule.clear();
            mDDSActivitySchedule.addAll(activities);
            mObservableAdaptee.setChanged(CHANGE_FLAG_SCHEDULE);
        }
    }

    @Override
    public List<DDSActivity> getDDSActivitySchedule() {
        // Returns the same read-only view on every call, so it reflects later replacements. A
        // reader iterating it can synchronize on it to keep setDDSActivitySchedule from changing
        // it midway.
        return mDDSActivityScheduleReadonly;
    }

    @Override
    public List<DDSActivity> getWTDActivitySchedule() {
        // Same live read-only view behaviour as getDDSActivitySchedule, locked by
        // setWTDActivitySchedule.
        return mWTDActivityScheduleReadonly;
    }

    @Override
    public void setWTDActivitySchedule(final List<DDSActivity> activities) {
        synchronized (mWTDActivityScheduleReadonly) {
            mWTDActivitySchedule.clear();
            mWTDActivitySchedule.addAll(activities);
            // Shares CHANGE_FLAG_SCHEDULE with the DDS schedule, so observers cannot tell which
            // schedule changed from the flag alone.
            mObservableAdaptee.setChanged(CHANGE_FLAG_SCHEDULE);
        }
    }

    @Override
    public void setCurrentDDSTime(final Date currentTime) {
        if (currentTime == null) {
            throw new IllegalArgumentException("currentTime cannot be null.");
        }
        // Date.equals compares milliseconds, so a different Date object holding the same instant
        // raises no flag.
        if (!mCurrentDDSTime.equals(currentTime)) {
            // Copies the instant into the stored Date instead of keeping the caller's object, so
            // later changes to that object do not reach this model.
            mCurrentDDSTime.setTime(currentTime.getTime());
            mObservableAdaptee.setChanged(CHANGE_FLAG_CURRENT_TIME);
        }
    }

    @Override
    public Date getCurrentDDSTime() {
        // Returns a clone so no caller can change the stored time without raising
        // CHANGE_FLAG_CURRENT_TIME.
        return (Date) mCurrentDDSTime.clone();
    }

    @Override
    public int getSessionDriveTimeRemaining() {
        return mSessionDriveTimeRemaining;
    }

    @Override
    public void setSessionDriveTimeRemaining(final int sessionDriveTimeRemaining) {
        if (mSessionDriveTimeRemaining != sessionDriveTimeRemaining) {
            mSessionDriveTimeRemaining = sessionDriveTimeRemaining;
            mObservableAdaptee.setChanged(CHANGE_FLAG_SESSION_DRIVE_TIME_REMAINING);
        }
    }

    @Override
    public int getDailyDriveTimeRemaining() {
        return mDailyDriveTimeRemaining;
    }

    @Override
    public void setDailyDriveTimeRemaining(final int dailyDriveTimeRemaining) {
        if (mDailyDriveTimeRemaining != dailyDriveTimeRemaining) {
            mDailyDriveTimeRemaining = dailyDriveTimeRemaining;
            mObservableAdaptee.setChanged(CHANGE_FLAG_DAILY_DRIVE_TIME_REMAINING);
        }
    }

    @Override
    public int getWeeklyDriveTimeRemaining() {
        return mWeeklyDriveTimeRemaining;
    }

    @Override
    public void setWeeklyDriveTimeRemaining(final int weeklyDriveTimeRemaining) {
        if (mWeeklyDriveTimeRemaining != weeklyDriveTimeRemaining) {
            mWeeklyDriveTimeRemaining = weeklyDriveTimeRemaining;
            mObservableAdaptee.setChanged(CHANGE_FLAG_WEEKLY_DRIVE_TIME_REMAINING);
        }
    }

    @Override
    public int getSessionWorkTimeRemaining() {
        return mSessionWorkTimeRemaining;
    }

    @Override
    public void setSessionWorkTimeRemaining(final int workTime) {
        if (mSessionWorkTimeRemaining != workTime) {
            mSessionWorkTimeRemaining = workTime;
            mObservableAdaptee.setChanged(CHANGE_FLAG_SESSION_WORK_TIME_REMAINING);
        }
    }

    @Override
    public int getBreakTimeToday() {
        return mBreakTimeToday;
    }

    @Override
    public void setBreakTimeToday(final int breakTime) {
        if (mBreakTimeToday != breakTime) {
            mBreakTimeToday = breakTime;
            mObservableAdaptee.setChanged(CHANGE_FLAG_BREAK_TIME_TODAY);
        }
    }

    @Override
    public int getWeeklyWorkTimeRemaining() {
        return mWeeklyWorkTimeRemaining;
    }

    @Override
    public void setWeeklyWorkTimeRemaining(final int weeklyWorkTimeRemaining) {
        if (mWeeklyWorkTimeRemaining != weeklyWorkTimeRemaining) {
            mWeeklyWorkTimeRemaining = weeklyWorkTimeRemaining;
            mObservableAdaptee.setChanged(CHANGE_FLAG_WEEKLY_WORK_TIME_REMAINING);
        }
    }

    @Override
    public int getExtendedDaysConsumed() {
        return mExtendedDaysConsumed;
    }

    @Override
    public void setExtendedDaysConsumed(final int days) {
        if (mExtendedDaysConsumed != days) {
            mExtendedDaysConsumed = days;
            mObservableAdaptee.setChanged(CHANGE_FLAG_EXTENDED_DAYS_CONSUMED);
        }
    }

    @Override
    public int getReducedRestsConsumed() {
        return mReducedRestsConsumed;
    }

    @Override
    public void setReducedRestsConsumed(final int reducedRestsConsumed) {
        if (mReducedRestsConsumed != reducedRestsConsumed) {
            mReducedRestsConsumed = reducedRestsConsumed;
            mObservableAdaptee.setChanged(CHANGE_FLAG_REDUCED_DAYS_CONSUMED);
        }
    }

    /**
     * Each slot getter returns the owned object itself, not a copy, so it stays the object that
     * updateFrom copies into.
     */
    @Override
    public DDSActivity getNextDDSActivity() {
        return mNextDDSActivity;
    }

    @Override
    public DDSActivity getCurrentDDSActivity() {
        return mCurrentDDSActivity;
    }

    @Override
    public DDSActivity getNearestBreakActivity() {
        return mNearestBreakActivity;
    }

    @Override
    public DDSActivity getNearestDailyRestActivity() {
        return mNearestDailyRestActivity;
    }

    @Override
    public DDSActivity getNearestWeeklyRestActivity() {
        return mNearestWeeklyRestActivity;
    }

    @Override
    public void registerObserver(final IObserver<DomainModel> observer) {
        mObservableAdaptee.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(final IObserver<DomainModel> observer) {
        mObservableAdaptee.unregisterObserver(observer);
    }

    @Override
    public void unregisterAllObservers() {
        mObservableAdaptee.unregisterAllObservers();
    }

    @Override
    public void notifyObservers() {
        // Unconditionally notify the DDSActivity observers.
        mCurrentDDSActivity.notifyObservers();
        mNextDDSActivity.notifyObservers();
        mNearestBreakActivity.notifyObservers();
        mNearestDailyRestActivity.notifyObservers();
        mNearestWeeklyRestActivity.notifyObservers();

        // Model observers run only after all five activity slots have notified theirs, and the
        // listener runs after the model observers.
        mObservableAdaptee.notifyObservers(this);
        if (mDomainModelListener != null) {
            mDomainModelListener.onObserversNotified(this);
        }
    }

    /**
     * Shared by the three duration setters; it returns the array the caller must store back into
     * its field and raises eventId only when the contents differ. Stored {15, 30} with new {15,
     * 45} has equal length, so the values are copied into the stored array, which is returned. New
     * {15, 30, 45} differs in length, so Arrays.copyOf of the new array is returned instead.
     */
    private int[] setDurationsArray(final int[] existingArray, final int[] newDurationsArray, final int eventId) {
        int[] ret = existingArray;
        if (newDurationsArray == null) {
            throw new IllegalArgumentException();
        }
        // java.util.Arrays is written in full because the import binds Arrays to the project
        // class. Equal contents, including an empty array against the initial empty field, return
        // the stored array untouched and raise no flag.
        if (!java.util.Arrays.equals(existingArray, newDurationsArray)) {
            if (existingArray.length == newDurationsArray.length) {
                ret = existingArray;
                // With the same length, the stored array is overwritten in place and stays the
                // same object in the field.
                System.arraycopy(newDurationsArray, 0, ret, 0, newDurationsArray.length);
            } else {
                ret = Arrays.copyOf(newDurationsArray, newDurationsArray.length);
            }
            mObservableAdaptee.setChanged(eventId);
        }
        return ret;
    }

    @Override
    public int getFerryRestRemaining() {
        return mFerryRestRemaining;
    }

    @Override
    public void setFerryRestRemaining(final int ferryRestRemaining) {
        if (mFerryRestRemaining != ferryRestRemaining) {
            mFerryRestRemaining = ferryRestRemaining;
            mObservableAdaptee.setChanged(CHANGE_FLAG_FERRY_REST_REMAINING);
        }
    }

    /**
     * Convenience method to copy the state of a different <code>DomainModel</code>
     * to this instance of <code>DomainModel</code>.
     *
     * @param source A DomainModel that acts as source.
     */
    @Override
    public void updateFrom(final DomainModel source) {

        // First update all primitive data members
        setReducedRestsConsumed(source.getReducedRestsConsumed());
        // Because each setter compares before storing, only differing values raise flags.
        // updateFrom never calls notifyObservers itself, and it leaves this model's observers and
        // listener as they are.
        setTachographVersion75(source.isTachographVersion75());
        setWtdEnabled(source.isWtdEnabled());
        setFerryInterruptionRemaining(source.getFerryInterruptionRemaining());
        setTachographStatus(source.getTachographStatus());
        setExtendedDaysConsumed(source.getExtendedDaysConsumed());
        setSessionWorkTimeRemaining(source.getSessionWorkTimeRemaining());
        setBreakTimeToday(source.getBreakTimeToday());
        setWeeklyWorkTimeRemaining(source.getWeeklyWorkTimeRemaining());
        setWeeklyDriveTimeRemaining(source.getWeeklyDriveTimeRemaining());
        setDailyDriveTimeRemaining(source.getDailyDriveTimeRemaining());
        setSessionDriveTimeRemaining(source.getSessionDriveTimeRemaining());
        // If the source returns null here, IllegalArgumentException stops the copy, with the
        // fields above already updated and those below untouched.
        setCurrentDDSTime(source.getCurrentDDSTime());
        // Schedules are copied by element reference without taking the source's lock, and each one
        // always raises CHANGE_FLAG_SCHEDULE, even when unchanged.
        setDDSActivitySchedule(source.getDDSActivitySchedule());
        setWTDActivitySchedule(source.getWTDActivitySchedule());
        setWeeklyRestAvailable(source.isWeeklyRestAvailable());
        setDailyRestAvailable(source.isDailyRestAvailable());
        setBreakAvailable(source.isBreakAvailable());
        // Throws IllegalArgumentException if the source's rest type is null or not one of the four
        // allowed types, leaving the earlier fields copied and the later ones untouched.
        setRestTypeSelected(source.getRestTypeSelected());
        setWeeklyRestDurationSelected(source.getWeeklyRestDurationSelected());
        setDailyRestDurationSelected(source.getDailyRestDurationSelected());
        setBreakDurationSelected(source.getBreakDurationSelected());
        // Each array goes through setDurationsArray, so a flag is raised only when its contents
        // differ from the stored array.
        setWeeklyRestDurations(source.getWeeklyRestDurations());
        setDailyRestDurations(source.getDailyRestDurations());
        setBreakDurations(source.getBreakDurations());
        setDataAvailable(source.isDataAvailable());
        setOfflineMode(source.inOfflineMode());
        setDemoMode(source.inDemoMode());
        setRdiWarningCode(source.getRdiWarningCode());
        setAppWarningCode(source.getAppWarningCode());
        setFerryMode(source.inFerryMode());
        setFerryRestRemaining(source.getFerryRestRemaining());

        // Then, update DDSActivity objects in order
        DDSActivity.copy(source.getCurrentDDSActivity(), this.getCurrentDDSActivity());
        // The destination slots are final fields, so copying into them keeps every reference
        // handed out earlier by the getters pointing at this model's slot objects.
        DDSActivity.copy(source.getNextDDSActivity(), this.getNextDDSActivity());
        DDSActivity.copy(source.getNearestBreakActivity(), this.getNearestBreakActivity());
        DDSActivity.copy(source.getNearestDailyRestActivity(), this.getNearestDailyRestActivity());
        DDSActivity.copy(source.getNearestWeeklyRestActivity(), this.getNearestWeeklyRestActivity());

    }

    /**
     * Callback set through setDomainModelListener and invoked with this model after every observer
     * in notifyObservers.
     */
    public interface DomainModelListener {

        void onObserversNotified(DomainModel domainModel);
    }
}
