/*
 * Works out which of break, daily rest and weekly rest are offered, their selectable durations and
 * preselections, when the nearest of each falls, and the app warning code, all written into the
 * DomainModel. calculateInternal rebuilds the options through calculateBreakRest only on the first
 * run for a context or when the D1 work state type has changed, comparing against a copy of the
 * RDI values kept in the context under a private key between runs. It then places the nearest
 * activities either as an ongoing rest measured from now or as a future rest after the remaining
 * drive time. The placement methods read the availability flags that calculateBreakRest writes
 * last, so on runs without a rebuild they use the flags from the last rebuild. getBreakRestData
 * turns the priority table result into those flags and is overridden by the 75 subclass.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class BreakAndRestOptionsCalculationState74 extends SequentialCalculationState implements CalculationState {

    /**
     * Compared against the nearest break's time remaining until end: a value of 3 gives the
     * pre-warning, while 0 or less gives the full break warning in the branch before it.
     */
    private static final int BREAK_PRE_WARNING_MINUTES_THRESHOLD = 5;

    /**
     * Used only as an identity key for the context's custom values, so no other code can read or
     * overwrite the stored snapshot without this object; being static, it is the same key for
     * every instance of this class.
     */
    private static final Object KEY_PREV_RDI = new Object();

    @Override
    protected final void calculateInternal(CalculationContext context) {

        // Null means no snapshot has been stored in this context yet, which is the first-run case
        // that forces a rebuild of the options.
        RDIValues previousRdiValues = context.getCustomValue(KEY_PREV_RDI);
        RDIValues currentRdiValues = context.getRdiValues();

        // Recalculate break and rest options if:
        //  1) It is the initial calculation and previous RDI values are not available;
        //  2) RDI values are changed such that current and previous work state type differ.

        if (previousRdiValues == null || previousRdiValues.getD1WSType() != currentRdiValues.getD1WSType()) {
            calculateBreakRest(context);
        }

        DomainModel domainModel = context.getDomainModel();

        // The future-rest branch runs for every work state except REST, and also for AVAILABLE
        // when no break is offered; REST, or AVAILABLE with a break offered, counts as an ongoing
        // rest measured from now.
        if (currentRdiValues.getD1WSType() != RDIValues.D1WS_REST
                && (currentRdiValues.getD1WSType() != RDIValues.D1WS_AVAILABLE || !domainModel.isBreakAvailable())) {
            calculateNearestBreakAndRestActivitiesForFutureRest(context);
            // In the future-rest branch the warning is always cleared, because no break is running
            // that could overrun.
            domainModel.setAppWarningCode(Constants.WARNING_CODE_NONE);
        } else {
            calculateNearestBreakAndRestActivitiesForOngoingRest(context);
            // Without an offered break there is no nearest break activity to check, so the warning
            // is cleared.
            if (!domainModel.isBreakAvailable()) {
                domainModel.setAppWarningCode(Constants.WARNING_CODE_NONE);
            } else {
                // The end time set just before by
                // calculateNearestBreakAndRestActivitiesForOngoingRest decides the code: 0 or less
                // gives the break warning, 1 to 5 the pre-warning, and more clears it.
                if (domainModel.getNearestBreakActivity().getTimeRemainingUntilEnd() <= 0) {
                    domainModel.setAppWarningCode(Constants.WARNING_BREAK_WARNING);
                } else if (domainModel.getNearestBreakActivity().getTimeRemainingUntilEnd() <= BREAK_PRE_WARNING_MINUTES_THRESHOLD) {
                    domainModel.setAppWarningCode(Constants.WARNING_BREAK_PRE_WARNING);
                } else {
                    domainModel.setAppWarningCode(Constants.WARNING_CODE_NONE);
                }
            }
        }

        // Both branches store a copy rather than currentRdiValues itself, so the next run compares
        // against the work state as it was at the end of this run; after the first run the same
        // RDIValues object is reused and overwritten by copyFrom.
        context.removeCustomValue(KEY_PREV_RDI);
        if (previousRdiValues == null) {
            previousRdiValues = new RDIValues();
            previousRdiValues.copyFrom(currentRdiValues);
            context.putCustomValue(KEY_PREV_RDI, previousRdiValues);
        } else {
            previousRdiValues.copyFrom(currentRdiValues);
            context.putCustomValue(KEY_PREV_RDI, previousRdiValues);
        }
    }

    /**
     * Plain result holder filled by getBreakRestData: three availability flags and the rest type
     * preselected when no stored user choice applies.
     */
    protected static final class BreakRestData {

        boolean isBreakAvailable;
        boolean isDailyRestAvailable;
        boolean isWeeklyRestAvailable;
        DDSActivityType defaultSelectedRestType;

    }

    /**
     * Maps the priority from getMaximalPriorityForMinimalDriveTime to the offered options. With
     * the priorities PriorityTableCalculationState74 assigns, 1 is TIME_FOR_BREAK, 2
     * MAX_DAILY_DRIVE_TIME, 3 TWO_WEEKLY_DRIVING_TIME, 4 WEEKLY_DRIVING_TIME, 5
     * START_OF_DAILY_REST and 6 START_OF_WEEKLY_REST. Protected so a subclass can use another
     * priority scheme while keeping the rest of the calculation.
     */
    protected BreakRestData getBreakRestData(PriorityTable priorityTable) {

        boolean isBreakAvailable;
        boolean isDailyRestAvailable;
        boolean isWeeklyRestAvailable;
        DDSActivityType defaultSelectedRestType;

        switch (priorityTable.getMaximalPriorityForMinimalDriveTime()) {
            case 1:
                isBreakAvailable = true;
                isDailyRestAvailable = true;
                isWeeklyRestAvailable = true;
                defaultSelectedRestType = DDSActivityType.BREAK;
                break;
            case 2:
            case 5:
                isBreakAvailable = false;
                isDailyRestAvailable = true;
                isWeeklyRestAvailable = true;
                defaultSelectedRestType = DDSActivityType.DAILY_REST;
                break;
            case 3:
            case 4:
                isBreakAvailable = false;
                isDailyRestAvailable = false;
                isWeeklyRestAvailable = false;
                defaultSelectedRestType = DDSActivityType.WAIT_FOR_UTC_WEEK;
                break;
            case 6:
                isBreakAvailable = false;
                isDailyRestAvailable = false;
                isWeeklyRestAvailable = true;
                defaultSelectedRestType = DDSActivityType.WEEKLY_REST;
                break;
            default:
                // Any priority outside 1 to 6 ends the calculation with IllegalStateException, so
                // the priority table must already hold entries before this state runs.
                throw new IllegalStateException();
        }

        BreakRestData breakRestData = new BreakRestData();
        breakRestData.defaultSelectedRestType = defaultSelectedRestType;
        breakRestData.isBreakAvailable = isBreakAvailable;
        breakRestData.isDailyRestAvailable = isDailyRestAvailable;
        breakRestData.isWeeklyRestAvailable = isWeeklyRestAvailable;
        return breakRestData;

    }

    /**
     * Writes the offered durations and preselected duration for each available type, then the
     * selected rest type, then the three availability flags. A type that is not offered keeps
     * whatever durations the DomainModel held before, since its setters are skipped.
     */
    private void calculateBreakRest(CalculationContext context) {

        RDIValues rdiValues = context.getRdiValues();
        PriorityTable priorityTable = context.getPriorityTable();
        DomainModel domainModel = context.getDomainModel();

        BreakRestData data = getBreakRestData(priorityTable);

        if (data.isBreakAvailable) {
            // The break already taken (CUBT minus CORT, in minutes) determines the break options.

            int preselectedBreak = rdiValues.getCUBTMinutes() - rdiValues.getCORTMinutes();
            if (preselectedBreak >= 45) {
                domainModel.setBreakDurations(new int[] { 45 });
                domainModel.setBreakDurationSelected(45);
            } else if (preselectedBreak >= 15) {
                domainModel.setBreakDurations(new int[] { 30 });
                domainModel.setBreakDurationSelected(30);
            } else {
                if (domainModel.getSessionDriveTimeRemaining() > 0) {
                    // With time remaining to drive in the session, it is possible to choose both 15 or 45 minutes break.

                    domainModel.setBreakDurations(new int[] { 15, 45 });
                    domainModel.setBreakDurationSelected(45);
                } else {
                    // Without time remaining to drive in the session, it is not possible to choose 15 minutes break.

                    domainModel.setBreakDurations(new int[] { 45 });
                    domainModel.setBreakDurationSelected(45);
                }
            }
        }

        if (data.isDailyRestAvailable) {

            // When the minimum daily rest equals the normal duration only the normal one is
            // offered; any other value offers reduced and normal with reduced preselected. The
            // weekly block below follows the same rule with the weekly constants.
            if (rdiValues.getMINDRMinutes() == Constants.NORMAL_DAILY_REST_DURATION) {
                domainModel.setDailyRestDurations(new int[] { Constants.NORMAL_DAILY_REST_DURATION });
                domainModel.setDailyRestDurationSelected(Constants.NORMAL_DAILY_REST_DURATION);
            } else {
                domainModel.setDailyRestDurations(new int[] { Constants.REDUCED_DAILY_REST_DURATION, Constants.NORMAL_DAILY_REST_DURATION });
                domainModel.setDailyRestDurationSelected(Constants.REDUCED_DAILY_REST_DURATION);
            }

        }

        if (data.isWeeklyRestAvailable) {

            if (rdiValues.getMINWRMinutes() == Constants.NORMAL_WEEKLY_REST_DURATION) {
                domainModel.setWeeklyRestDurations(new int[] { Constants.NORMAL_WEEKLY_REST_DURATION });
                domainModel.setWeeklyRestDurationSelected(Constants.NORMAL_WEEKLY_REST_DURATION);
            } else {
                domainModel.setWeeklyRestDurations(new int[] { Constants.REDUCED_WEEKLY_REST_DURATION, Constants.NORMAL_WEEKLY_REST_DURATION });
                domainModel.setWeeklyRestDurationSelected(Constants.REDUCED_WEEKLY_REST_DURATION);
            }

        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getAndroidContext());

        if (domainModel.inOfflineMode()) {
            // In offline mode, the rest type and rest duration stored in the user preferences are used when they are
            // available; otherwise the default rest type is selected.

            DDSActivityType userSelectedRestType = Preferences.getUserSelectedRestType(sp);

            // Since && binds tighter than ||, the stored type is honoured only when it is one of
            // the three rest types and that type is offered now; anything else falls back to the
            // default type.
            if (userSelectedRestType == DDSActivityType.BREAK && data.isBreakAvailable
                    || userSelectedRestType == DDSActivityType.DAILY_REST && data.isDailyRestAvailable
                    || userSelectedRestType == DDSActivityType.WEEKLY_REST && data.isWeeklyRestAvailable) {
                domainModel.setRestTypeSelected(userSelectedRestType);
                // The stored duration replaces the preselection only when it appears in the
                // offered list for that type; for example a stored 15 with only 45 offered leaves
                // 45 selected.
                int userSelectedRestDuration = Preferences.getUserSelectedRestDuration(sp);
                switch (userSelectedRestType) {
                case BREAK:
                    if (arrayContainsValue(domainModel.getBreakDurations(), userSelectedRestDuration)) {
                        domainModel.setBreakDurationSelected(userSelectedRestDuration);
                    }
                    break;
                case DAILY_REST:
                    if (arrayContainsValue(domainModel.getDailyRestDurations(), userSelectedRestDuration)) {
                        domainModel.setDailyRestDurationSelected(userSelectedRestDuration);
                    }
                    break;
                case WEEKLY_REST:
                    if (arrayContainsValue(domainModel.getWeeklyRestDurations(), userSelectedRestDuration)) {
                        domainModel.setWeeklyRestDurationSelected(userSelectedRestDuration);
                    }
                    break;
                default:
                    // ignore other values
                }
            } else {
                // Reached when the stored type is missing, not a rest type, or not offered under
                // the current priority.
                domainModel.setRestTypeSelected(data.defaultSelectedRestType);
            }

        } else {
            // Outside offline mode, the default rest type is selected and the stored user selection is reset.

            domainModel.setRestTypeSelected(data.defaultSelectedRestType);
            // The reset stores DRIVE, which matches none of the three rest types, so a later
            // offline rebuild picks the default type unless a rest type has been stored again in
            // between.
            Preferences.setUserSelectedRestDuration(sp, 0);
            Preferences.setUserSelectedRestType(sp, DDSActivityType.DRIVE);
        }

        // Written last because the placement methods in calculateInternal read these flags right
        // after this method returns.
        domainModel.setBreakAvailable(data.isBreakAvailable);
        domainModel.setDailyRestAvailable(data.isDailyRestAvailable);
        domainModel.setWeeklyRestAvailable(data.isWeeklyRestAvailable);

    }

    /**
     * Places each offered activity so it ends after the part of its minimum still to rest and
     * starts one full minimum before that end, so the start can lie in the past. Uses the
     * durations selected by calculateBreakRest.
     */
    private void calculateNearestBreakAndRestActivitiesForOngoingRest(CalculationContext calculationContext) {

        DomainModel domainModel = calculationContext.getDomainModel();

        if (domainModel.isBreakAvailable()) {
            RDIValues rdiValues = calculationContext.getRdiValues();
            long currentTimeMills = domainModel.getCurrentDDSTime().getTime();
            int breakPeriodBreakSizeMinutes = domainModel.getBreakDurationSelected();
            // Any selection other than 15, including 30, is measured against the 45 minute
            // minimum.
            int minimumBreakMinutes = 45;
            if (breakPeriodBreakSizeMinutes == 15) {
                minimumBreakMinutes = 15;
            }
            // Example: minimum 45 and CUBT 20 end the break 25 minutes from now, starting the
            // minimum, 45 minutes, before that end. The clamp at 0 keeps the end from falling
            // before now.
            long breakActivityDurationMills = Utility.minutesToMills(Math.max(0, minimumBreakMinutes - rdiValues.getCUBTMinutes()));
            long breakActivityEndTimeMills = currentTimeMills + breakActivityDurationMills;
            long breakActivityStartTimeMills = breakActivityEndTimeMills - Utility.minutesToMills(minimumBreakMinutes);

            DDSActivity activity = domainModel.getNearestBreakActivity();
            activity.setTime(breakActivityStartTimeMills, breakActivityEndTimeMills);
            activity.setDDSActivityType(DDSActivityType.BREAK);
        }

        if (domainModel.isDailyRestAvailable()) {
            RDIValues rdiValues = calculationContext.getRdiValues();
            long currentTimeMills = domainModel.getCurrentDDSTime().getTime();
            int dailyRestBreakSizeMinutes = domainModel.getDailyRestDurationSelected();
            // Example: a selected duration of 600 with CORT 200 gives 400, so the rest ends 400
            // minutes from now and started 200 minutes ago; a CORT above the duration clamps to 0
            // and ends the rest now. The weekly block below uses the same arithmetic with the
            // weekly duration.
            int dailyRestActivityMinimum = Math.max(0, dailyRestBreakSizeMinutes - rdiValues.getCORTMinutes());
            long dailyRestActivityEndTimeMills = currentTimeMills + Utility.minutesToMills(dailyRestActivityMinimum);
            long dailyRestActivityStartTimeMills = dailyRestActivityEndTimeMills - Utility.minutesToMills(dailyRestBreakSizeMinutes);

            DDSActivity activity = domainModel.getNearestDailyRestActivity();
            activity.setTime(dailyRestActivityStartTimeMills, dailyRestActivityEndTimeMills);
            activity.setDDSActivityType(DDSActivityType.DAILY_REST);
        }

        if (domainModel.isWeeklyRestAvailable()) {
            RDIValues rdiValues = calculationContext.getRdiValues();
            long currentTimeMills = domainModel.getCurrentDDSTime().getTime();
            int weeklyRestBreakSizeMinutes = domainModel.getWeeklyRestDurationSelected();
            int weeklyRestActivityMinimum = Math.max(0, weeklyRestBreakSizeMinutes - rdiValues.getCORTMinutes());
            long weeklyRestActivityEndTimeMills = currentTimeMills + Utility.minutesToMills(weeklyRestActivityMinimum);
            long weeklyRestActivityStartTimeMills = weeklyRestActivityEndTimeMills - Utility.minutesToMills(weeklyRestBreakSizeMinutes);

            DDSActivity activity = domainModel.getNearestWeeklyRestActivity();
            activity.setTime(weeklyRestActivityStartTimeMills, weeklyRestActivityEndTimeMills);
            activity.setDDSActivityType(DDSActivityType.WEEKLY_REST);
        }

    }

    /**
     * Places each offered activity in the future: it starts after the drive time left before that
     * limit and lasts the required length from there.
     */
    private void calculateNearestBreakAndRestActivitiesForFutureRest(CalculationContext calculationContext) {

        DomainModel domainModel = calculationContext.getDomainModel();

        if (domainModel.isBreakAvailable()) {
            RDIValues rdiValues = calculationContext.getRdiValues();
            PriorityTable priorityTable = calculationContext.getPriorityTable();
            // Reads the TIME_FOR_BREAK entry, so the priority table must already contain it; its
            // remaining drive minutes become the delay before the break starts.
            long driveTimeBreakRemaining = Utility.minutesToMills(priorityTable.getEntryByAlias(PriorityTableEntry.Alias.TIME_FOR_BREAK).getDriveTimeRemaining());
            long currentTimeMills = domainModel.getCurrentDDSTime().getTime();
            long breakActivityDurationMills = calculateBreakLeft(rdiValues);
            long breakActivityStartTimeMills = currentTimeMills + driveTimeBreakRemaining;
            long breakActivityEndTimeMills = breakActivityStartTimeMills + breakActivityDurationMills;

            DDSActivity activity = domainModel.getNearestBreakActivity();
            activity.setTime(breakActivityStartTimeMills, breakActivityEndTimeMills);
            activity.setDDSActivityType(DDSActivityType.BREAK);
        }

        if (domainModel.isDailyRestAvailable()) {
            RDIValues rdiValues = calculationContext.getRdiValues();
            // TLSNDR minutes serve as the delay before the daily rest starts, and the MINDR
            // minutes below as its length; the weekly block uses TLSNWR and MINWR in the same way.
            long driveTimeDailyRestRemaining = Utility.minutesToMills(rdiValues.getTLSNDRMinutes());
            long currentTimeMills = domainModel.getCurrentDDSTime().getTime();
            // A negative minimum rest is clamped to 0, giving a zero-length activity instead of
            // one that ends before it starts.
            long dailyRestActivityDurationMills = Utility.minutesToMills(Math.max(0, rdiValues.getMINDRMinutes()));
            long dailyRestActivityStartTimeMills = currentTimeMills + driveTimeDailyRestRemaining;
            long dailyRestActivityEndTimeMills = dailyRestActivityStartTimeMills + dailyRestActivityDurationMills;

            DDSActivity activity = domainModel.getNearestDailyRestActivity();
            activity.setTime(dailyRestActivityStartTimeMills, dailyRestActivityEndTimeMills);
            activity.setDDSActivityType(DDSActivityType.DAILY_REST);
        }

        if (domainModel.isWeeklyRestAvailable()) {
            RDIValues rdiValues = calculationContext.getRdiValues();
            long driveTimeWeeklyRestRemaining = Utility.minutesToMills(rdiValues.getTLSNWRMinutes());
            long currentTimeMills = domainModel.getCurrentDDSTime().getTime();
            long weeklyRestActivityDurationMills = Utility.minutesToMills(Math.max(0, rdiValues.getMINWRMinutes()));
            long weeklyRestActivityStartTimeMills = currentTimeMills + driveTimeWeeklyRestRemaining;
            long weeklyRestActivityEndTimeMills = weeklyRestActivityStartTimeMills + weeklyRestActivityDurationMills;

            DDSActivity activity = domainModel.getNearestWeeklyRestActivity();
            activity.setTime(weeklyRestActivityStartTimeMills, weeklyRestActivityEndTimeMills);
            activity.setDDSActivityType(DDSActivityType.WEEKLY_REST);
        }

    }

    /**
     * Returns milliseconds: CUBT from 15 up to 44 leaves 30 minutes of break, anything else 45.
     * Example: CUBT 20 gives 30 minutes, while CUBT 10 or 50 gives 45.
     */
    protected long calculateBreakLeft(RDIValues rdiValues) {

        int breakDuration = rdiValues.getCUBTMinutes();
        return 15 <= breakDuration && breakDuration < 45 ? Utility.minutesToMills(30) : Utility.minutesToMills(45);

    }

    /**
     * Linear search that stops at the first match; an empty array gives false and a null array
     * throws NullPointerException from the for-each loop.
     */
    private static boolean arrayContainsValue(int[] array, int value) {

        boolean contains = false;
        for (int n : array) {
            if (n == value) {
                contains = true;
                break;
            }
        }
        return contains;

    }

}
