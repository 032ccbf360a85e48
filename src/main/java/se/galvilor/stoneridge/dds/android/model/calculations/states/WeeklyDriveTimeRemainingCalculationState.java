/*
 * Stores the weekly drive time remaining in the domain model. The value is the priority table's
 * minimal drive time over only the two-weekly driving, weekly driving and start-of-weekly-rest
 * entries, so the result depends on which aliases are listed and not on the rest of the table.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry;

public class WeeklyDriveTimeRemainingCalculationState extends SequentialCalculationState implements CalculationState
{
    /**
     * Only entries with these three aliases are considered by getMinimalDriveTimeAmongAliases;
     * adding or removing an alias here changes the weekly figure.
     */
    private static final PriorityTableEntry.Alias[] ALIASES = new PriorityTableEntry.Alias[]{
            PriorityTableEntry.Alias.TWO_WEEKLY_DRIVING_TIME,
            PriorityTableEntry.Alias.WEEKLY_DRIVING_TIME,
            PriorityTableEntry.Alias.START_OF_WEEKLY_REST
    };

    @Override
    protected void calculateInternal( CalculationContext context )
    {
        PriorityTable priorityTable = context.getPriorityTable();

        int driveTimeRemaining = priorityTable.getMinimalDriveTimeAmongAliases( ALIASES );

        DomainModel domainModel = context.getDomainModel();
        domainModel.setWeeklyDriveTimeRemaining( driveTimeRemaining );
    }

}
