/*
 * Derives ferry mode from the RDI ferry/train status and stores it in the domain model, together
 * with the remaining ferry rest minutes (D1REMDR) and remaining interruption minutes (D1FTREMIT).
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;

public class UpdateFerryDataCalculationState extends SequentialCalculationState
{
    @Override
    protected void calculateInternal( CalculationContext context )
    {
        RDIValues rdiValues = context.getRdiValues();
        int ferryTrainStatus = rdiValues.getFerryTrainStatus();
        // Both ONGOING and DONE count as ferry mode, and any other status switches it off. The
        // remaining minutes are copied whatever the status.
        boolean currentlyInFerryMode = ferryTrainStatus == RDIValues.FERRY_STATUS_ONGOING || ferryTrainStatus == RDIValues.FERRY_STATUS_DONE;

        DomainModel domainModel = context.getDomainModel();
        domainModel.setFerryMode( currentlyInFerryMode );
        domainModel.setFerryRestRemaining( rdiValues.getD1REMDRminutes() );
        domainModel.setFerryInterruptionRemaining( rdiValues.getD1FTREMITminutes() );
    }
}
