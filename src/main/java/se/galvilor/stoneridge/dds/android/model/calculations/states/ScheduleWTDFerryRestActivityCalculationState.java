/*
 * Schedules the remaining ferry rest time as a FERRY_REST activity in the WTD schedule and
 * advances the current time past it. It treats that rest as the start of a new day in the RDI
 * values and continues with a WTD work state.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleWTDFerryRestActivityCalculationState extends ScheduleWTDActivityCalculationState implements CalculationState {

    @Override
    public void calculate(CalculationContext context) {

        RDIValues rdiValues = context.getRdiValues();
        // A negative D1REMDR is clamped to zero, so the activity may have zero length while the
        // resets below still apply.
        int remainingFerryRestTime = Math.max(0, rdiValues.getD1REMDRminutes());

        long startTime = context.getCurrentTime().getTime();
        long endTime = startTime + Utility.minutesToMills(remainingFerryRestTime);
        DDSActivity ddsActivity = context.getActivitiesPool().acquireActivity();
        ddsActivity.setTime(startTime, endTime);
        ddsActivity.setDDSActivityType(DDSActivityType.FERRY_REST);
        context.getWtdSchedule().addNextActivity(ddsActivity);
        context.setCurrentTime(endTime);
        updateRdiValues(context, remainingFerryRestTime);

        // go to Other Work Activity
        setNextState(context, context.getCalculationStatesFactory().createWtdWorkActivityScheduleCalculationState());
    }

    /**
     * Zeroes the daily counters and the WT values except WTCUWWT, sets TLSNDR to the normal daily
     * work constant and WTMINBT to 30, lowers TLSNWR by the rest length and marks the D1WS type as
     * drive. Unlike the ferry interruption, the drive counters are reset here rather than
     * increased.
     */
    private void updateRdiValues(CalculationContext context, int restDurationMinutes) {

        RDIValues rdiValues = context.getRdiValues();
        rdiValues.setCORTMinutes(0);
        rdiValues.setCUBTMinutes(0);
        rdiValues.setCODTMinutes(0);
        rdiValues.setCUDDTMinutes(0);
        rdiValues.setTLSNDRMinutes(Constants.NORMAL_DAILY_WORK_DURATION_IN_MINUTES);
        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() - restDurationMinutes);
        rdiValues.setCOATMinutes(0);
        rdiValues.setD1WSType(RDIValues.D1WS_DRIVE);
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCUDWTminutes(0);
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUBTminutes(0);
    }
}
