/*
 * Base for states that append one activity to a schedule. After appending, a subclass calls
 * setNextState. If isScheduleFull reports the schedule complete, the calculation ends in
 * TerminalState. Otherwise a freshly created priority-table state runs first and then hands over
 * to the requested state, so the table is recomputed before every further activity.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationStatesFactory;

public abstract class ScheduleActivityCalculationState {
    public abstract void calculate(final CalculationContext context);

    protected final void setNextState(final CalculationContext context, final CalculationState nextState) {
        CalculationStatesFactory calculationStatesFactory = context.getCalculationStatesFactory();

        if (isScheduleFull(context)) {
            context.setState(CalculationState.TerminalState);
        } else {
            // The cast expects the factory's priority-table state to be a
            // SequentialCalculationState; any other type makes this line throw ClassCastException.
            SequentialCalculationState nextPriorityTableCalculationState = (SequentialCalculationState)calculationStatesFactory.createPriorityTableCalculationState();
            nextPriorityTableCalculationState.setNextCalculationState(nextState);
            context.setState(nextPriorityTableCalculationState);
        }
    }

    /**
     * Decides whether the calculation stops instead of scheduling another activity.
     */
    protected abstract boolean isScheduleFull(final CalculationContext context);
}
