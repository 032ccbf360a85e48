/*
 * Declares the shared, observable state that calculators fill in: the current time, activity
 * schedules, rest choices and their offered durations, remaining drive and work times, mode
 * switches, warning codes and tachograph status. Observers receive an int change set in which each
 * CHANGE_FLAG_ bit names one property, so one notification can report several changes. DDSActivity
 * forwards the current-time and data-availability bits to its own observers.
 * DelegatingDDSCalculator recalculates when the selected-rest-type bit or a selected-duration bit
 * is set.
 */
package se.galvilor.stoneridge.dds.android.model;

import java.util.Date;
import java.util.List;

import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

/**
 * Extends IObservable with itself as the type argument, so its observers are typed
 * IObserver<DomainModel>.
 */
public interface DomainModel extends IObservable<DomainModel>
{
    // Change flags
    public static final int CHANGE_FLAG_SCHEDULE                               = 1 << 0;
    /**
     * DDSActivity turns this bit into its own time-remaining change.
     */
    public static final int CHANGE_FLAG_CURRENT_TIME                           = 1 << 1;
    /**
     * Makes DelegatingDDSCalculator rerun its last calculation.
     */
    public static final int CHANGE_FLAG_SELECTED_REST_TYPE                     = 1 << 2;
    public static final int CHANGE_FLAG_IS_BREAK_AVAILABLE                     = 1 << 3;
    public static final int CHANGE_FLAG_IS_DAILY_REST_AVAILABLE                = 1 << 4;
    public static final int CHANGE_FLAG_IS_WEEKLY_REST_AVAILABLE               = 1 << 5;
    public static final int CHANGE_FLAG_BREAK_DURATIONS                        = 1 << 6;
    public static final int CHANGE_FLAG_DAILY_REST_DURATIONS                   = 1 << 7;
    public static final int CHANGE_FLAG_WEEKLY_REST_DURATIONS                  = 1 << 8;
    /**
     * This and the daily and weekly selected-duration flags below it also make
     * DelegatingDDSCalculator rerun its last calculation.
     */
    public static final int CHANGE_FLAG_BREAK_DURATION_SELECTED                = 1 << 10;
    public static final int CHANGE_FLAG_DAILY_REST_DURATION_SELECTED           = 1 << 11;
    public static final int CHANGE_FLAG_WEEKLY_REST_DURATION_SELECTED          = 1 << 12;
    public static final int CHANGE_FLAG_SESSION_DRIVE_TIME_REMAINING           = 1 << 13;
    public static final int CHANGE_FLAG_DAILY_DRIVE_TIME_REMAINING             = 1 << 14;
    public static final int CHANGE_FLAG_WEEKLY_DRIVE_TIME_REMAINING            = 1 << 15;
    public static final int CHANGE_FLAG_EXTENDED_DAYS_CONSUMED                 = 1 << 16;
    public static final int CHANGE_FLAG_REDUCED_DAYS_CONSUMED                  = 1 << 17;
    /**
     * DDSActivity forwards this bit as its own data-availability change.
     */
    public static final int CHANGE_FLAG_IS_DATA_AVAILABLE                      = 1 << 18;
    public static final int CHANGE_FLAG_IN_OFFLINE_MODE                        = 1 << 19;
    public static final int CHANGE_FLAG_IN_DEMO_MODE                           = 1 << 20;
    public static final int CHANGE_FLAG_RDI_WARNING_CODE                       = 1 << 21;
    public static final int CHANGE_FLAG_CARD_SLOT_STATUS                       = 1 << 22;
    public static final int CHANGE_FLAG_SESSION_WORK_TIME_REMAINING            = 1 << 23;
    public static final int CHANGE_FLAG_WEEKLY_WORK_TIME_REMAINING             = 1 << 24;
    public static final int CHANGE_FLAG_BREAK_TIME_TODAY                       = 1 << 25;
    public static final int CHANGE_FLAG_FERRY_MODE                             = 1 << 26;
    public static final int CHANGE_FLAG_FERRY_INTERRUPTION_REMAINING           = 1 << 27;
    public static final int CHANGE_FLAG_FERRY_REST_REMAINING                   = 1 << 28;
    public static final int CHANGE_FLAG_IS_WTD_ENABLED                         = 1 << 29;
    public static final int CHANGE_FLAG_IS_TACHOGRAPH_VERSION_7_5              = 1 << 30;
    /**
     * Uses the sign bit, so this constant is negative as an int; change sets must be tested by
     * masking, never by comparing with zero.
     */
    public static final int CHANGE_FLAG_APP_WARNING_CODE                       = 1 << 31;

    /**
     * The values getTachographStatus can return and setTachographStatus accepts.
     */
    public enum TachograpgStatus
    {
        READY,
        DDS_DISABLED,
        EMPTY,
        NOT_AUTHENTICATED,
        DDS_NOT_SUPPORTED
    }

    /**
     * DDSActivity.getTimeRemainingUntilEnd measures from this time.
     */
    public Date getCurrentDDSTime();
    public void setCurrentDDSTime(final Date pCurrentTime);

    /**
     * Each returned DDSActivity is observable on its own and keeps its start no later than its
     * end.
     */
    public DDSActivity getCurrentDDSActivity();
    public DDSActivity getNextDDSActivity();

    public DDSActivity getNearestBreakActivity();
    public DDSActivity getNearestDailyRestActivity();
    public DDSActivity getNearestWeeklyRestActivity();

    public List<DDSActivity> getDDSActivitySchedule();
    public void setDDSActivitySchedule(List<DDSActivity> pActivities);

    public List<DDSActivity> getWTDActivitySchedule();
    public void setWTDActivitySchedule(List<DDSActivity> pActivities);

    /**
     * @return The type of rest selected.
     */
    public DDSActivityType getRestTypeSelected();
    /**
     * DelegatingDDSCalculator watches this selection through CHANGE_FLAG_SELECTED_REST_TYPE to
     * trigger a recalculation.
     */
    public void setRestTypeSelected(DDSActivityType pRestTypeSelected);

    public boolean isBreakAvailable();
    public void setBreakAvailable(boolean pIsBreakAvailable);

    public boolean isDailyRestAvailable();
    public void setDailyRestAvailable(boolean pIsDailyRestAvailable);

    public boolean isWeeklyRestAvailable();
    public void setWeeklyRestAvailable(boolean pIsWeeklyRestAvailable);

    /**
     * The offered durations come as int arrays, while each selected duration is a single int with
     * its own change flag.
     */
    public int[] getBreakDurations();
    public void setBreakDurations(int[] pBreakDurations);

    public int[] getDailyRestDurations();
    public void setDailyRestDurations(int[] pDailyRestDurations);

    public int[] getWeeklyRestDurations();
    public void setWeeklyRestDurations(int[] pWeeklyRestDurations);

    public int getBreakDurationSelected();
    public void setBreakDurationSelected(int pBreakDurationSelected);

    public int getDailyRestDurationSelected();
    public void setDailyRestDurationSelected(int pDailyRestDurationSelected);

    public int getWeeklyRestDurationSelected();
    public void setWeeklyRestDurationSelected(int pWeeklyRestDurationSelected);

    public int getSessionWorkTimeRemaining();
    public void setSessionWorkTimeRemaining(int pSessionWorkTimeRemaining);

    public int getWeeklyWorkTimeRemaining();
    public void setWeeklyWorkTimeRemaining(int pWeeklyWorkTimeRemaining);

    public int getBreakTimeToday();
    public void setBreakTimeToday(int pBreakTimeToday);

    public int getSessionDriveTimeRemaining();
    public void setSessionDriveTimeRemaining(int pSessionDriveTimeRemaining);

    public int getDailyDriveTimeRemaining();
    public void setDailyDriveTimeRemaining(int pDailyDriveTimeRemaining);

    public int getWeeklyDriveTimeRemaining();
    public void setWeeklyDriveTimeRemaining(int pWeeklyDriveTimeRemaining);

    public int getExtendedDaysConsumed();
    public void setExtendedDaysConsumed(int pExtendedDaysConsumed);

    public int getReducedRestsConsumed();
    public void setReducedRestsConsumed(int pReducedRestsConsumed);

    /**
     * DDSActivity.isDataAvailable reads this value straight from the model.
     */
    public boolean isDataAvailable();
    public void setDataAvailable(boolean pIsDataAvailable);

    public boolean inOfflineMode();
    public void setOfflineMode(boolean pInOfflineMode);

    public boolean inDemoMode();
    public void setDemoMode(boolean pIsDemoMode);

    /**
     * The RDI and app warning codes have separate change flags, so observers can react to either
     * one alone.
     */
    public int getRdiWarningCode();
    public void setRdiWarningCode(int pRdiWarningCode);

    public int getAppWarningCode();
    public void setAppWarningCode(int pAppWarningCode);

    public TachograpgStatus getTachographStatus();
    public void setTachographStatus(TachograpgStatus pTachograpgStatus);

    /**
     * Ferry mode and its two remaining-time values each have their own change flag.
     */
    public boolean inFerryMode();
    public void setFerryMode(boolean pFerryMode);

    public int getFerryInterruptionRemaining();
    public void setFerryInterruptionRemaining(int pFerryInterruptionRemaining);

    public int getFerryRestRemaining();
    public void setFerryRestRemaining(int pFerryRestRemaining);

    public boolean isWtdEnabled();
    public void setWtdEnabled(boolean pWtdEnabled);

    public boolean isTachographVersion75();
    public void setTachographVersion75(boolean pTachographVersion75);

    void updateFrom(DomainModel pDomainModel);

    /**
     * Returns nothing, so results are written into the container passed in; activity types convert
     * to its status codes through DDSActivityType.toWearableDdsDataStatusCode.
     */
    void fillWearableDdsData(final WearableDdsData dataContainerToFill);
}
