/*
 * Decides which rest state the WTD schedule moves to next. While the WTD schedule is still empty,
 * the rest type the driver selected in the domain model picks break, daily rest, weekly rest or
 * wait-for-UTC-week. Otherwise the priority table's highest priority for the minimal drive time
 * picks the state, and some priorities end scheduling with TerminalState. An unrecognised value on
 * either path throws IllegalStateException.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationStatesFactory;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;

public class ScheduleWTDUnknownRestCalculationState extends ScheduleWTDActivityCalculationState implements CalculationState
{
    @Override
    public void calculate( CalculationContext context )
    {
        CalculationState newCalculationState;
        CalculationStatesFactory calculationStatesFactory = context.getCalculationStatesFactory();

        // With nothing planned yet, the driver's own rest choice is used before the priority table
        // is consulted.
        if( context.getWtdSchedule().isEmpty() )
        {
            switch( context.getDomainModel().getRestTypeSelected() )
            {
                case BREAK:
                    newCalculationState = calculationStatesFactory.createWtdBreakActivityScheduleCalculationState();
                    break;
                case DAILY_REST:
                    newCalculationState = calculationStatesFactory.createWtdDailyRestActivityScheduleCalculationState();
                    break;
                case WEEKLY_REST:
                    newCalculationState = calculationStatesFactory.createWtdWeeklyRestActivityScheduleCalculationState();
                    break;
                case WAIT_FOR_UTC_WEEK:
                    newCalculationState = calculationStatesFactory.createWtdWaitForUTCWeekActivityScheduleCalculationState();
                    break;
                default:
                    // A selected rest type with no matching state stops the calculation with an
                    // exception instead of picking a default.
                    throw new IllegalStateException();
            }
        }
        else
        {
            newCalculationState = getCalculationStateBasedOnPriority( context );
        }

        setNextState( context, newCalculationState );
    }

    /**
     * Maps the priority returned by getMaximalPriorityForMinimalDriveTime to a state, and only
     * values 1 to 8 are handled. For example, priority 4 gives a daily rest state, 8 gives a
     * weekly rest, and 2 ends scheduling.
     */
    private CalculationState getCalculationStateBasedOnPriority( CalculationContext context )
    {
        CalculationState newCalculationState;
        CalculationStatesFactory calculationStatesFactory = context.getCalculationStatesFactory();

        PriorityTable priorityTable = context.getPriorityTable();
        int driveTimePriority = priorityTable.getMaximalPriorityForMinimalDriveTime();
        switch( driveTimePriority )
        {
            case 1:
            case 3:
                newCalculationState = calculationStatesFactory.createWtdBreakActivityScheduleCalculationState();
                break;
            case 2:
            case 5:
            case 6:
                // Priorities 2, 5 and 6 add no rest activity and stop the schedule by returning
                // TerminalState.
                newCalculationState = TerminalState;
                break;
            case 4:
            case 7:
                newCalculationState = calculationStatesFactory.createWtdDailyRestActivityScheduleCalculationState();
                break;
            case 8:
                newCalculationState = calculationStatesFactory.createWtdWeeklyRestActivityScheduleCalculationState();
                break;
            default:
                // Priorities outside 1 to 8, including 0 or negative values, are treated as an
                // invalid state.
                throw new IllegalStateException();
        }

        return newCalculationState;
    }

}
