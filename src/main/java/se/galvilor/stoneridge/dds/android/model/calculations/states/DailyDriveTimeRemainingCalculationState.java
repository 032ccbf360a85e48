/*
 * Computes the daily drive time left until the next break or rest and stores it in the
 * DomainModel. It takes the smallest remaining drive time among the daily, weekly and rest-start
 * entries of the priority table, then estimates how long driving could go on across the next
 * break: the drive time before that break plus the smallest of several limits reduced by the break
 * still owed today. The smaller of the two is stored, so the priority table must already hold
 * entries for the aliases listed here.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class DailyDriveTimeRemainingCalculationState extends SequentialCalculationState implements CalculationState {

    /**
     * Leaves out TIME_FOR_BREAK, so this minimum reflects only the daily, weekly and rest-start
     * limits and not the break limit.
     */
    private static final PriorityTableEntry.Alias[] F1_ALIASES = {
            PriorityTableEntry.Alias.MAX_DAILY_DRIVE_TIME,
            PriorityTableEntry.Alias.TWO_WEEKLY_DRIVING_TIME,
            PriorityTableEntry.Alias.WEEKLY_DRIVING_TIME,
            PriorityTableEntry.Alias.START_OF_DAILY_REST,
            PriorityTableEntry.Alias.START_OF_WEEKLY_REST };

    @Override
    protected void calculateInternal(CalculationContext context) {

        RDIValues rdiValues = context.getRdiValues();
        PriorityTable priorityTable = context.getPriorityTable();

        int f1DriveTimeRemaining = priorityTable.getMinimalDriveTimeAmongAliases(F1_ALIASES);

        // If the drive in progress plus the F1 time fits within MAX_DRIVE_TIME, one break remains
        // today: 45 minutes, or 30 when at least 15 has already been taken. Otherwise a second
        // full 45 is added, giving 90 or 75. Example: CUBT 20 with the sum fitting gives 30.
        int breakLeftToday;
        if (rdiValues.getCODTMinutes() + f1DriveTimeRemaining <= Constants.MAX_DRIVE_TIME) {
            if (rdiValues.getCUBTMinutes() < 15) {
                breakLeftToday = 45;
            } else {
                breakLeftToday = 30;
            }
        } else {
            if (rdiValues.getCUBTMinutes() < 15) {
                breakLeftToday = 90;
            } else {
                breakLeftToday = 75;
            }
        }

        int f3DriveTimeRemaining;

        int timeToWeeklyRest = Utility.nonNegative(rdiValues.getMINWRMinutes() - rdiValues.getCORTMinutes());
        // The break still owed is subtracted from the time to the next weekly and daily rest,
        // since that break time shortens the driving left before those rests.
        int weeklyRestStart = Utility.nonNegative(rdiValues.getTLSNWRMinutes() - breakLeftToday);
        int dailyRestStart = Utility.nonNegative(rdiValues.getTLSNDRMinutes() - breakLeftToday);
        int nonExtendedDriveTimeRemaining = Utility.nonNegative(rdiValues.getMDDTMinutes() - rdiValues.getCUDDTMinutes());

        // True when the remaining weekly rest ends before next Monday.
        boolean isDriveTimeValid = (Utility.roundMillsToMinutes(context.getCurrentTime().getTime()
                + Utility.minutesToMills(timeToWeeklyRest))
                <= Utility.roundMillsToMinutes(context.getNextMondayTimeMills()));
        // Only when the remaining weekly rest ends by next Monday are the two-week and one-week
        // limits both used; otherwise a single limit built from CUWDT is used.
        if (isDriveTimeValid) {
            int f2DriveTimeRemaining = Utility.nonNegative(Constants.MAX_2_WEEK_DRIVE_TIME - rdiValues.getCU2WDTMinutes());
            int f4DriveTimeRemaining = Utility.nonNegative(Constants.MAX_1_WEEK_DRIVE_TIME - rdiValues.getCUWDTMinutes());
            f3DriveTimeRemaining = Utility.min(weeklyRestStart, dailyRestStart, nonExtendedDriveTimeRemaining,
                    f2DriveTimeRemaining, f4DriveTimeRemaining);
        } else {
            int f4DriveTimeRemaining = Utility.nonNegative(Constants.MAX_2_WEEK_DRIVE_TIME - rdiValues.getCUWDTMinutes());
            f3DriveTimeRemaining = Utility.min(weeklyRestStart, dailyRestStart, nonExtendedDriveTimeRemaining,
                    f4DriveTimeRemaining);
        }

        int breakDriveTimeRemaining = Utility.nonNegative(Constants.MAX_DRIVE_TIME - rdiValues.getCODTMinutes());
        // Example: 100 minutes before the break plus an F3 of 200 gives 300; an F1 of 350 is then
        // cut to 300, while an F1 of 250 is kept.
        int remainingDriveTimeAfterBreak = breakDriveTimeRemaining + f3DriveTimeRemaining;

        // Calculate the minimum drive time remaining out of the minimal drive time and the drive time remaining after break.

        int determinedDailyDriveTimeRemainingUntilBreakOrRest = f1DriveTimeRemaining;
        if (f1DriveTimeRemaining > remainingDriveTimeAfterBreak) {
            determinedDailyDriveTimeRemainingUntilBreakOrRest = remainingDriveTimeAfterBreak;
        }

        DomainModel domainModel = context.getDomainModel();
        domainModel.setDailyDriveTimeRemaining(determinedDailyDriveTimeRemainingUntilBreakOrRest);

    }

}
