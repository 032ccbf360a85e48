/*
 * For each set of RDI values, picks the first of two DDSCalculatorImpl instances that accepts
 * them: one built with CalculationStatesFactoryImpl75 and tried first, the other with
 * CalculationStatesFactoryImpl74. Every calculate call remembers its input values. As a domain
 * model observer, it reacts to a changed rest type or a changed selected break, daily rest or
 * weekly rest duration. It does so by posting a job to the handler that reruns calculate on the
 * remembered values and then notifies the model's observers. A flag stops that rerun's own
 * notifications from scheduling another.
 */
package se.galvilor.stoneridge.dds.android.model;

import android.content.Context;
import android.os.Handler;

import se.galvilor.stoneridge.dds.android.model.calculations.CalculationStatesFactoryImpl74;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationStatesFactoryImpl75;
import se.galvilor.stoneridge.dds.android.model.calculations.DDSCalculatorImpl;

public class DelegatingDDSCalculator implements DDSCalculator, IObserver<DomainModel>
{
    private final Handler handler;
    private final RDIValues lastRdiValues;
    private final DomainModel domainModel;
    /**
     * Array order is the priority: the first calculator whose canBeUsed returns true is the one
     * used.
     */
    private final DDSCalculator[] actualCalculators;

    public DelegatingDDSCalculator(final DomainModel pDomainModel, final Handler pSyncHandler, final Context pContext)
    {
        // Refilled by copyFrom on every calculate; a posted recalculation runs on these values.
        lastRdiValues = new RDIValues();

        if(pDomainModel == null)
        {
            throw new IllegalArgumentException("domainModel cannot be null.");
        }

        if(pSyncHandler == null)
        {
            throw new IllegalArgumentException("syncHandler cannot be null.");
        }

        handler = pSyncHandler;
        domainModel = pDomainModel;
        domainModel.registerObserver(this);

        actualCalculators = new DDSCalculator[] {
                new DDSCalculatorImpl(new CalculationStatesFactoryImpl75(), pDomainModel, pContext),
                new DDSCalculatorImpl(new CalculationStatesFactoryImpl74(), pDomainModel, pContext)
        };
    }

    @Override
    public synchronized boolean canBeUsed(final RDIValues pRDIValues)
    {
        boolean canBeUsed = false;
        for(final DDSCalculator calculator : actualCalculators)
        {
            if(calculator.canBeUsed(pRDIValues))
            {
                canBeUsed = true;
                break;
            }
        }
        return canBeUsed;
    }

    @Override
    public synchronized void calculate(final RDIValues pRDIValues) throws CalculatorCannotBeUsedException
    {
        // The values are stored before a calculator is chosen, so they are kept even when this
        // call then throws CalculatorCannotBeUsedException.
        lastRdiValues.copyFrom(pRDIValues);
        DDSCalculator calculatorToUse = null;
        for(final DDSCalculator calculator : actualCalculators)
        {
            if(calculator.canBeUsed(pRDIValues))
            {
                calculatorToUse = calculator;
                break;
            }
        }

        if(calculatorToUse == null)
        {
            // Reached when neither delegate accepts the values.
            throw new CalculatorCannotBeUsedException();
        }
        calculatorToUse.calculate(pRDIValues);
    }

    /**
     * Volatile because it is written on the handler's thread and read in update, which runs on
     * whichever thread notifies the model.
     */
    private volatile boolean mIsRecalculating = false;

    /**
     * Takes no lock: it runs inside the model's notification, which holds the model's lock that
     * calculate needs for every setter.
     */
    @Override
    public void update(final DomainModel pObservable, final int pChangeSet)
    {
        final boolean shouldRecalculate = !mIsRecalculating &&
                (ObserverUtility.changeSetContainsFlags(pChangeSet, DomainModel.CHANGE_FLAG_SELECTED_REST_TYPE)
                        || ObserverUtility.changeSetContainsFlags(pChangeSet, DomainModel.CHANGE_FLAG_BREAK_DURATION_SELECTED)
                        || ObserverUtility.changeSetContainsFlags(pChangeSet, DomainModel.CHANGE_FLAG_DAILY_REST_DURATION_SELECTED)
                        || ObserverUtility.changeSetContainsFlags(pChangeSet, DomainModel.CHANGE_FLAG_WEEKLY_REST_DURATION_SELECTED));
        if(shouldRecalculate)
        {
            // Posting moves the recalculation out of the model's current notification and onto the
            // handler's thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    //noinspection ConstantConditions
                    if(lastRdiValues != null)
                    {
                        mIsRecalculating = true;
                        DelegatingDDSCalculator.this.calculate(lastRdiValues);
                        // Notifies while the flag is still set, so the update calls this triggers
                        // do not post another recalculation.
                        domainModel.notifyObservers();
                        mIsRecalculating = false;
                    }
                }
            });
        }
    }
}
