/*
 * Variant of the DDS unknown rest state that keeps the inherited final calculate decision and
 * replaces only the mapping from priority value to rest state.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationStatesFactory;

/**
 * Priority table for this state different from the one base Unknown rest calculation state.
 */
public class ScheduleDDSUnknownRestActivityCalculationState75 extends ScheduleDDSUnknownRestActivityCalculationState74 {

    @Override
    protected CalculationState getCalculationStateBasedOnPriority(CalculationContext context) {

        CalculationState nextState;
        CalculationStatesFactory calculationStatesFactory = context.getCalculationStatesFactory();
        int maximalPriorityForMinimalDriveTime = context.getPriorityTable().getMaximalPriorityForMinimalDriveTime();

        // The mapping is: 1 and 3 give a break, 2, 5 and 6 the UTC week wait, 4 and 7 a daily
        // rest, and 8 a weekly rest. Values 7 and 8, which the parent rejects, are valid here, and
        // any other value throws IllegalStateException.
        switch (maximalPriorityForMinimalDriveTime) {
            case 1:
            case 3:
                nextState = calculationStatesFactory.createBreakActivityScheduleCalculationState();
                break;
            case 2:
            case 5:
            case 6:
                nextState = calculationStatesFactory.createWaitForUTCWeekActivityScheduleCalculationState();
                break;
            case 4:
            case 7:
                nextState = calculationStatesFactory.createDailyRestActivityScheduleCalculationState();
                break;
            case 8:
                nextState = calculationStatesFactory.createWeeklyRestActivityScheduleCalculationState();
                break;

            default:
                throw new IllegalStateException();
        }

        return nextState;
    }

}
