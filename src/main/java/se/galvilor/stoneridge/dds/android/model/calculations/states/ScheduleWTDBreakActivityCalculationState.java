/*
 * Appends a WTD_BREAK activity to the WTD schedule, advances the current time to its end, charges
 * its length to the RDI values and continues with a WTD work state through setNextState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleWTDBreakActivityCalculationState extends ScheduleWTDActivityCalculationState implements CalculationState {

    @Override
    public void calculate(CalculationContext context) {

        int activityDurationMinutes;
        RDIValues rdiValues = context.getRdiValues();

        // Example: WTMINBT 30 and COAT 20 give 10 minutes for a first break, while COAT 45 gives 0
        // and a zero-length break. Once the schedule holds an activity, COAT is ignored and the
        // full 30 is used.
        if (!context.getWtdSchedule().isEmpty()) {
            // breaks inside the schedule take the full minimal break time
            activityDurationMinutes = rdiValues.getWTMINBTminutes();

        } else {
            // first break is reduced by the break time already accrued
            activityDurationMinutes = Math.max(0, rdiValues.getWTMINBTminutes() - rdiValues.getCOATMinutes());
        }

        long startTime = context.getCurrentTime().getTime();
        long endTime = startTime + Utility.minutesToMills(activityDurationMinutes);
        DDSActivity ddsActivity = context.getActivitiesPool().acquireActivity();
        ddsActivity.setTime(startTime, endTime);
        ddsActivity.setDDSActivityType(DDSActivityType.WTD_BREAK);
        context.getWtdSchedule().addNextActivity(ddsActivity);
        context.setCurrentTime(endTime);
        updateRdiValues(context, activityDurationMinutes);

        // go to Other Work.
        setNextState(context, context.getCalculationStatesFactory().createWtdWorkActivityScheduleCalculationState());
    }

    /**
     * Subtracts the break from both time-left values, adds it to WTCUBT, clears WTCOWT and marks
     * the D1WS type as work. The other WT values keep their values, and CORT and COAT are not
     * touched here.
     */
    private void updateRdiValues(CalculationContext context, int breakDurationMinutes) {

        RDIValues rdiValues = context.getRdiValues();

        rdiValues.setTLSNDRMinutes(rdiValues.getTLSNDRMinutes() - breakDurationMinutes);
        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() - breakDurationMinutes);

        rdiValues.setWTCUBTminutes(rdiValues.getWTCUBTminutes() + breakDurationMinutes);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTMINBTminutes(rdiValues.getWTMINBTminutes());
        rdiValues.setWTCUDWTminutes(rdiValues.getWTCUDWTminutes());
        rdiValues.setD1WSType(RDIValues.D1WS_WORK);
    }
}
