/*
 * Appends an OTHER_WORK activity to the DDS schedule that lasts until the nearer of the two
 * time-left limits. It moves the context's current time to the activity's end, lowers the RDI
 * values by that duration and hands control back to an unknown rest state through setNextState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleDDSUnknownWorkActivityCalculationState extends ScheduleDDSActivityCalculationState implements CalculationState {

    @Override
    public void calculate(CalculationContext context) {

        RDIValues rdiValues = context.getRdiValues();

        // other work lasts until the next required rest
        int activityDurationMinutes = Math.min(rdiValues.getTLSNDRMinutes(), rdiValues.getTLSNWRMinutes());
        long startTime = context.getCurrentTime().getTime();
        long endTime = startTime + Utility.minutesToMills(activityDurationMinutes);
        DDSActivity ddsActivity = context.getActivitiesPool().acquireActivity();
        ddsActivity.setTime(startTime, endTime);
        ddsActivity.setDDSActivityType(DDSActivityType.OTHER_WORK);
        context.getDdsSchedule().addNextActivity(ddsActivity);
        context.setCurrentTime(endTime);
        // This must run after the duration is read, since it subtracts that same minimum and
        // leaves at least one time-left value at zero; e.g. 120 and 45 become 75 and 0.
        updateRdiValues(context, activityDurationMinutes);

        // go to Rest
        setNextState(context, context.getCalculationStatesFactory().createUnknownRestActivityScheduleCalculationSate());
    }

    /**
     * Clears CORT and COAT, marks the D1WS type as rest and subtracts the work duration, received
     * as drivingTimeMinutes, from both time-left values. The drive counters keep their values.
     */
    private void updateRdiValues(CalculationContext context, int drivingTimeMinutes) {

        RDIValues rdiValues = context.getRdiValues();
        rdiValues.setCORTMinutes(0);
        rdiValues.setCODTMinutes(rdiValues.getCODTMinutes());
        rdiValues.setCUDDTMinutes(rdiValues.getCUDDTMinutes());
        rdiValues.setCUWDTMinutes(rdiValues.getCUWDTMinutes());
        rdiValues.setCU2WDTMinutes(rdiValues.getCU2WDTMinutes());
        rdiValues.setTLSNDRMinutes(rdiValues.getTLSNDRMinutes() -drivingTimeMinutes);
        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() -drivingTimeMinutes);
        rdiValues.setCOATMinutes(0);
        rdiValues.setD1WSType(RDIValues.D1WS_REST);
    }
}
