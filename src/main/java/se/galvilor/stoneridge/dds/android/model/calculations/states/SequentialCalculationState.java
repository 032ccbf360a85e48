/*
 * Base class for calculation steps that always move to one fixed successor. Subclasses do their
 * work in calculateInternal, and calculate then sets the context state to the successor stored by
 * setNextCalculationState. The setter must be called before calculate; otherwise the field is
 * still null when passed to setState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;

public abstract class SequentialCalculationState implements CalculationState
{
    private CalculationState nextCalculationState;

    final public void setNextCalculationState( CalculationState nextCalculationState ) throws IllegalArgumentException
    {
        if( nextCalculationState == null )
        {
            throw new IllegalStateException( "nextCalculationState cannot be null." );
        }

        this.nextCalculationState = nextCalculationState;
    }

    @Override
    final public void calculate( CalculationContext context )
    {
        calculateInternal( context );
        // The successor is set after the subclass work, so any state chosen inside
        // calculateInternal is replaced.
        context.setState( nextCalculationState );
    }

    protected abstract void calculateInternal( CalculationContext context );
}
