/*
 * Copies the priority table's minimal drive time into the domain model as the session drive time
 * remaining, without any arithmetic of its own; the next state is the successor set on the
 * sequential base.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;

public class SessionDriveTimeRemainingCalculationState extends SequentialCalculationState implements CalculationState
{
    @Override
    protected void calculateInternal( CalculationContext context )
    {
        PriorityTable priorityTable = context.getPriorityTable();

        int driveTimeRemaining = priorityTable.getMinimalDriveTime();

        DomainModel domainModel = context.getDomainModel();
        domainModel.setSessionDriveTimeRemaining( driveTimeRemaining );
    }

}
