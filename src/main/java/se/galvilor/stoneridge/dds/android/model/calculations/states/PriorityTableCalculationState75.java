/*
 * Rebuilds the priority table that the following schedule states read: it first calls
 * clearEntryWithMinimalDriveTimeAndMaximalPriority, then writes eight aliased entries with
 * priorities 1 to 8. Each entry holds the minutes left before one limit is reached, taken from the
 * current RDI counters and from Constants. The weekly and two-weekly entries also depend on the
 * minutes left until next Monday, measured from the context's current time.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class PriorityTableCalculationState75 extends SequentialCalculationState implements CalculationState {
    @Override
    protected void calculateInternal(final CalculationContext context) {
        final PriorityTable priorityTable = context.getPriorityTable();
        priorityTable.clearEntryWithMinimalDriveTimeAndMaximalPriority();

        final RDIValues rdiValues = context.getRdiValues();
        // setEntryValues clamps every value at zero.
        PriorityTableCalculationState74.setEntryValues(priorityTable, PriorityTableEntry.Alias.TIME_FOR_WT_BREAK,         1, Constants.MAX_CONTINUOUS_WORK_TIME - rdiValues.getWTCOWTminutes());
        PriorityTableCalculationState74.setEntryValues(priorityTable, PriorityTableEntry.Alias.WEEKLY_WORK_TIME,          2, Constants.MAX_WEEKLY_WORK_TIME - rdiValues.getWTCUWWTminutes());
        PriorityTableCalculationState74.setEntryValues(priorityTable, PriorityTableEntry.Alias.TIME_FOR_BREAK,            3, Constants.MAX_DRIVE_TIME - rdiValues.getCODTMinutes());
        // Unlike the entries above, the daily limit comes from the RDI values (MDDT) rather than
        // from Constants, so it follows whatever daily maximum the RDI data carries.
        PriorityTableCalculationState74.setEntryValues(priorityTable, PriorityTableEntry.Alias.MAX_DAILY_DRIVE_TIME,      4, rdiValues.getMDDTMinutes() - rdiValues.getCUDDTMinutes());

        // TLNCW is the minutes from the current calculation time to next Monday, floored at zero,
        // so a Monday time already in the past gives 0 rather than a negative value.
        int TLNCW = Utility.nonNegative(Utility.millsToMinutes(context.getNextMondayTimeMills() - context.getCurrentTime().getTime()));
        int ddsOnly2WeeklyDrivingTime = Utility.nonNegative(Constants.MAX_2_WEEK_DRIVE_TIME - rdiValues.getCU2WDTMinutes());
        // When more time remains until Monday than drive time remains in the two-week window, the
        // two-week remainder is the limit. Otherwise the weekly counter is subtracted from the
        // two-week maximum. For example, with TLNCW 3000 and ddsOnly2WeeklyDrivingTime 1200, the
        // entry is 1200.
        int ddsAndWtdTwoWeeklyDrivingTime = ((TLNCW > ddsOnly2WeeklyDrivingTime) ? ddsOnly2WeeklyDrivingTime : Utility.nonNegative(Constants.MAX_2_WEEK_DRIVE_TIME - rdiValues.getCUWDTMinutes()));
        PriorityTableCalculationState74.setEntryValues(priorityTable, PriorityTableEntry.Alias.TWO_WEEKLY_DRIVING_TIME, 5, ddsAndWtdTwoWeeklyDrivingTime);

        int ddsOnly1WeeklyDrivingTime = Utility.nonNegative(Constants.MAX_1_WEEK_DRIVE_TIME - rdiValues.getCUWDTMinutes());
        // This is the same Monday comparison as above, made against the one-week remaining drive
        // time.
        int ddsAndWtdWeeklyDrivingTime = ((TLNCW > ddsOnly1WeeklyDrivingTime) ? ddsOnly1WeeklyDrivingTime : Utility.nonNegative(Constants.MAX_2_WEEK_DRIVE_TIME - rdiValues.getCUWDTMinutes()));
        PriorityTableCalculationState74.setEntryValues(priorityTable, PriorityTableEntry.Alias.WEEKLY_DRIVING_TIME, 6, ddsAndWtdWeeklyDrivingTime);

        // The entries for the start of daily and weekly rest take the RDI time-left counters
        // directly, with no constant involved.
        PriorityTableCalculationState74.setEntryValues(priorityTable, PriorityTableEntry.Alias.START_OF_DAILY_REST,       7, rdiValues.getTLSNDRMinutes());
        PriorityTableCalculationState74.setEntryValues(priorityTable, PriorityTableEntry.Alias.START_OF_WEEKLY_REST, 8, rdiValues.getTLSNWRMinutes());
    }
}
