/*
 * Base for the WTD scheduling states that overrides isScheduleFull to look at the WTD schedule.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;

public abstract class ScheduleWTDActivityCalculationState extends ScheduleActivityCalculationState {

    /**
     * Both conditions must hold, so a single activity of a day or more does not count as full.
     */
    @Override
    protected boolean isScheduleFull(CalculationContext context) {
        // for WTD 1440 is a maximal duration independent of rest-type activity tag.
        return context.getWtdSchedule().getTotalScheduleDuration() >= Constants.MINUTES_IN_DAY && context.getWtdSchedule().getActivitiesCount() > 1;
    }
}
