/*
 * A DDS schedule counts as full once its total duration reaches MINUTES_IN_DAY and it holds more
 * than one activity, so a single long activity does not end the calculation.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;

public abstract class ScheduleDDSActivityCalculationState extends ScheduleActivityCalculationState {
    @Override
    protected boolean isScheduleFull(final CalculationContext context) {
        return ((context.getDdsSchedule().getTotalScheduleDuration() >= Constants.MINUTES_IN_DAY) && (context.getDdsSchedule().getActivitiesCount() > 1));
    }
}
