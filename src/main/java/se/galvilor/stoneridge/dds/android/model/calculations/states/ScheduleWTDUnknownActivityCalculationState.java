/*
 * Picks the next WTD scheduling state after an activity whose kind is not yet decided. It uses two
 * inputs: the domain model's ferry mode and the RDI D1WS type. In ferry mode, a rest or available
 * status leads to the ferry rest state and any other status leads to the ferry interruption state.
 * Outside ferry mode, rest or available leads to the unknown-rest state and anything else leads to
 * the work state. No activity is added here; the chosen state is only handed to setNextState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationStatesFactory;

public class ScheduleWTDUnknownActivityCalculationState extends ScheduleWTDActivityCalculationState implements CalculationState
{
    @Override
    public void calculate( CalculationContext context )
    {
        RDIValues rdiValues = context.getRdiValues();

        CalculationState newCalculationState;
        CalculationStatesFactory calculationStatesFactory = context.getCalculationStatesFactory();

        if( context.getDomainModel().inFerryMode() )
        {
            switch( rdiValues.getD1WSType() )
            {
                // REST and AVAILABLE share one branch, so both are treated as rest while on the
                // ferry or train.
                case RDIValues.D1WS_REST:
                case RDIValues.D1WS_AVAILABLE:
                    // rest status while on ferry/train
                    newCalculationState = calculationStatesFactory.createWtdFerryRestActivityScheduleCalculationState();
                    break;
                default:
                    newCalculationState = calculationStatesFactory.createWtdFerryInterruptionActivityScheduleCalculationState();
                    break;
            }
        }
        else
        {
            switch( rdiValues.getD1WSType() )
            {
                // The same two statuses count as rest outside ferry mode, where they lead to the
                // unknown-rest state.
                case RDIValues.D1WS_REST:
                case RDIValues.D1WS_AVAILABLE:
                    newCalculationState = calculationStatesFactory.createWtdUnknownRestActivityScheduleCalculationSate();
                    break;
                default:
                    // any other status continues with a work activity
                    newCalculationState = calculationStatesFactory.createWtdWorkActivityScheduleCalculationState();
                    break;
            }
        }

        // Every branch, including default, assigns newCalculationState, so an unmatched D1WS value
        // still yields a state rather than failing.
        setNextState( context, newCalculationState );
    }

}
