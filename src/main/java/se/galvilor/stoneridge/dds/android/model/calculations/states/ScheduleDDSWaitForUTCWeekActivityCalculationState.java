/*
 * Ends the DDS calculation by appending two WAIT_FOR_UTC_WEEK activities: one from the current
 * time to the next Monday supplied by the context, and a second starting where the first ends. The
 * current time moves to the second activity's end and the state becomes TerminalState through
 * context.setState, with no change to the RDI values.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.DDSActivityPool;

public class ScheduleDDSWaitForUTCWeekActivityCalculationState extends ScheduleDDSActivityCalculationState implements CalculationState {

    @Override
    public void calculate(CalculationContext context) {

        long startTime = context.getCurrentTime().getTime();
        long endTime = context.getNextMondayTimeMills();
        DDSActivityPool activitiesPool = context.getActivitiesPool();

        DDSActivity wfuActivity = activitiesPool.acquireActivity();
        wfuActivity.setTime(startTime, endTime);
        wfuActivity.setDDSActivityType(DDSActivityType.WAIT_FOR_UTC_WEEK);
        context.getDdsSchedule().addNextActivity(wfuActivity);

        // placeholder activity stretching 30 days past the next Monday
        DDSActivity unknownActivity = activitiesPool.acquireActivity();
        unknownActivity.setTime(endTime, 2592000000L + endTime);
        unknownActivity.setDDSActivityType(DDSActivityType.WAIT_FOR_UTC_WEEK);
        context.getDdsSchedule().addNextActivity(unknownActivity);
        // Reading the end back from the stored activity keeps the context time equal to what the
        // schedule holds.
        context.setCurrentTime(unknownActivity.getEndTime().getTime());

        // go to Terminal state.
        context.setState(TerminalState);
    }
}
