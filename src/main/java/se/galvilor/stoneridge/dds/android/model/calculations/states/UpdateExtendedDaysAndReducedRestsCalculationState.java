/*
 * Copies two RDI counts into the domain model as one sequential step with no branching: D1NUMRDRP
 * becomes the reduced rests consumed and D1NUM9DDT the extended days consumed.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;

public class UpdateExtendedDaysAndReducedRestsCalculationState extends SequentialCalculationState
{
    @Override
    protected void calculateInternal( CalculationContext context )
    {
        DomainModel domainModel = context.getDomainModel();
        RDIValues rdiValues = context.getRdiValues();

        domainModel.setReducedRestsConsumed( rdiValues.getD1NUMRDRPCount() );
        domainModel.setExtendedDaysConsumed( rdiValues.getD1NUM9DDTCount() );
    }

}
