/*
 * Fills the priority table with six entries, each pairing an alias and a fixed priority from 1 to
 * 6 with the drive minutes left before that limit is reached. It calls
 * clearEntryWithMinimalDriveTimeAndMaximalPriority before writing the entries, and later states
 * read them by alias or through getMaximalPriorityForMinimalDriveTime.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class PriorityTableCalculationState74 extends SequentialCalculationState implements CalculationState {

    @Override
    protected void calculateInternal(CalculationContext context) {

        PriorityTable priorityTable = context.getPriorityTable();
        priorityTable.clearEntryWithMinimalDriveTimeAndMaximalPriority();

        RDIValues rdiValues = context.getRdiValues();

        // Example: TIME_FOR_BREAK gets MAX_DRIVE_TIME minus the current continuous drive minutes;
        // a result below zero is passed through Utility.nonNegative in setEntryValues.
        setEntryValues(priorityTable, PriorityTableEntry.Alias.TIME_FOR_BREAK, 1,
                Constants.MAX_DRIVE_TIME - rdiValues.getCODTMinutes());
        setEntryValues(priorityTable, PriorityTableEntry.Alias.MAX_DAILY_DRIVE_TIME, 2,
                rdiValues.getMDDTMinutes() - rdiValues.getCUDDTMinutes());
        setEntryValues(priorityTable, PriorityTableEntry.Alias.TWO_WEEKLY_DRIVING_TIME, 3,
                Constants.MAX_2_WEEK_DRIVE_TIME - rdiValues.getCU2WDTMinutes());
        setEntryValues(priorityTable, PriorityTableEntry.Alias.WEEKLY_DRIVING_TIME, 4,
                Constants.MAX_1_WEEK_DRIVE_TIME - rdiValues.getCUWDTMinutes());
        setEntryValues(priorityTable, PriorityTableEntry.Alias.START_OF_DAILY_REST, 5,
                rdiValues.getTLSNDRMinutes());
        setEntryValues(priorityTable, PriorityTableEntry.Alias.START_OF_WEEKLY_REST, 6,
                rdiValues.getTLSNWRMinutes());

    }

    /**
     * Adds the entry with its priority on the first call for an alias and afterwards updates only
     * the drive time, so a different priority passed on a later call has no effect.
     */
    static void setEntryValues(PriorityTable priorityTable, PriorityTableEntry.Alias alias, int priority, int remainingDriveTimeMinutes) {
        if (!priorityTable.containsEntry(alias)) {
            PriorityTableEntry priorityTableEntry = PriorityTableEntry.builder()
                    .setAlias(alias)
                    .setPriority(priority)
                    .setDriveTimeRemaining(Utility.nonNegative(remainingDriveTimeMinutes))
                    .build();
            priorityTable.addEntry(priorityTableEntry);
        } else {
            priorityTable.updateEntry(alias, Utility.nonNegative(remainingDriveTimeMinutes));
        }
    }

}
