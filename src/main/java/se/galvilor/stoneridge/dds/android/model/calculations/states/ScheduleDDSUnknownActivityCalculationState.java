/*
 * Routes to the next activity state without adding an activity itself, based on ferry mode and the
 * RDI D1WS state. It calls context.setState directly rather than setNextState, so no full-schedule
 * check and no priority-table rebuild happen before the chosen state runs.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;

public class ScheduleDDSUnknownActivityCalculationState implements CalculationState {
    @Override
    public void calculate(final CalculationContext context) {
        RDIValues rdiValues = context.getRdiValues();

        CalculationState nextState;
        // In ferry mode, a REST or AVAILABLE state continues with ferry rest, and any other state
        // starts a ferry interruption.
        if (context.getDomainModel().inFerryMode()) {
            switch (rdiValues.getD1WSType()) {
                case RDIValues.D1WS_REST:
                case RDIValues.D1WS_AVAILABLE:
                    nextState = context.getCalculationStatesFactory().createFerryRestActivityScheduleCalculationState();
                    break;
                default:
                    nextState = context.getCalculationStatesFactory().createFerryInterruptionActivityScheduleCalculationState();
                    break;

            }
        } else {
            switch (rdiValues.getD1WSType()) {
                case RDIValues.D1WS_REST:
                    nextState = context.getCalculationStatesFactory().createUnknownRestActivityScheduleCalculationSate();
                    break;
                case RDIValues.D1WS_AVAILABLE:
                    // A break is chosen only as the very first activity and only when the domain
                    // model allows it. Otherwise an AVAILABLE state falls through to driving.
                    if (context.getDdsSchedule().isEmpty() && context.getDomainModel().isBreakAvailable()) {
                        nextState = context.getCalculationStatesFactory().createBreakActivityScheduleCalculationState();
                    } else {
                        nextState = context.getCalculationStatesFactory().createDriveActivityScheduleCalculationState();
                    }
                    break;
                // WORK, DRIVE and any other value go straight to the drive state.
                default:
                    nextState = context.getCalculationStatesFactory().createDriveActivityScheduleCalculationState();
            }
        }

        context.setState(nextState);
    }
}
