/*
 * Appends two WAIT_FOR_UTC_WEEK activities to the WTD schedule. The first runs from the current
 * time to the next Monday given by the context, and the second lasts 30 days after that. The
 * context clock then moves to the end of the second activity, and the calculation ends with
 * TerminalState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.DDSActivityPool;

public class ScheduleWTDWaitForUTCWeekActivityCalculationState extends ScheduleDDSActivityCalculationState implements CalculationState
{
    @Override
    public void calculate( CalculationContext context )
    {
        long activityStartTimeMills = context.getCurrentTime().getTime();
        long activityEndTimeMills = context.getNextMondayTimeMills();

        DDSActivityPool activitiesPool = context.getActivitiesPool();

        // add activity until next Monday, followed by another 30 days
        DDSActivity waitForUtcActivity = activitiesPool.acquireActivity();
        waitForUtcActivity.setTime( activityStartTimeMills, activityEndTimeMills );
        waitForUtcActivity.setDDSActivityType( DDSActivityType.WAIT_FOR_UTC_WEEK );

        context.getWtdSchedule().addNextActivity( waitForUtcActivity );

        DDSActivity unknownActivity = activitiesPool.acquireActivity();
        // 2592000000 ms is 30 × 24 × 60 × 60 × 1000, the 30 days named above; the second activity
        // starts exactly where the first ends and carries the same type.
        unknownActivity.setTime( activityEndTimeMills, 2592000000L + activityEndTimeMills );
        unknownActivity.setDDSActivityType( DDSActivityType.WAIT_FOR_UTC_WEEK );

        context.getWtdSchedule().addNextActivity( unknownActivity );

        // Keeps the context time equal to the end of the last scheduled activity, even though no
        // further scheduling state follows.
        context.setCurrentTime( unknownActivity.getEndTime().getTime() );
        // Sets the state on the context directly rather than through setNextState, so this state
        // always ends the schedule.
        context.setState( TerminalState );
    }

}
