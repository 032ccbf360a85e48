/*
 * Calculation state whose calculateInternal does nothing, so it adds no values of its own when
 * run.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;

public class MoveToNextCalculationState extends SequentialCalculationState {

    @Override
    protected void calculateInternal(CalculationContext context) {
        // Nothing to calculate in this state.
    }

}
