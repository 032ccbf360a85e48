/*
 * Schedules the rest part of a ferry or train crossing. It appends a FERRY_REST activity that
 * lasts the remaining rest from RDI (D1REMDR), floored at zero. It then advances the time, resets
 * the daily counters as a daily rest does, and requests the drive state through setNextState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.Schedule;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleDDSFerryRestActivityCalculationState75 extends ScheduleDDSActivityCalculationState implements CalculationState {
    @Override
    public void calculate(final CalculationContext context) {
        final RDIValues rdiValues = context.getRdiValues();
        Schedule ddsSchedule = context.getDdsSchedule();

        // Unlike the daily rest state, rest already accumulated (CORT) is not subtracted; the RDI
        // remainder is used as given.
        int ferryRestActivityDuration = Math.max(0, rdiValues.getD1REMDRminutes());

        long activityStartTimeMills = context.getCurrentTime().getTime();
        long activityEndTimeMills = activityStartTimeMills + Utility.minutesToMills(ferryRestActivityDuration);
        DDSActivity ferryRestActivity = context.getActivitiesPool().acquireActivity();
        ferryRestActivity.setTime(activityStartTimeMills, activityEndTimeMills);
        ferryRestActivity.setDDSActivityType(DDSActivityType.FERRY_REST);
        ddsSchedule.addNextActivity(ferryRestActivity);
        context.setCurrentTime(activityEndTimeMills);

        updateRdiValues(context, ferryRestActivityDuration);

        setNextState(context, context.getCalculationStatesFactory().createDriveActivityScheduleCalculationState());
    }

    private void updateRdiValues(final CalculationContext context, final int ferryRestTimeMinutes) {
        RDIValues rdiValues = context.getRdiValues();

        // The reset matches a completed daily rest: continuous, daily and break counters are
        // cleared and time left before daily rest restarts from the normal daily work duration.
        rdiValues.setCORTMinutes(0);
        rdiValues.setCUBTMinutes(0);
        rdiValues.setCODTMinutes(0);
        rdiValues.setCUDDTMinutes(0);
        rdiValues.setTLSNDRMinutes(Constants.NORMAL_DAILY_WORK_DURATION_IN_MINUTES);

        // Only the weekly time-left counter keeps running, reduced by the ferry rest minutes.
        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() - ferryRestTimeMinutes);
        rdiValues.setCOATMinutes(0);
        rdiValues.setD1WSType(RDIValues.D1WS_DRIVE);
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCUDWTminutes(0);
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUBTminutes(0);
    }
}
