/*
 * Appends a WEEKLY_REST activity to the DDS schedule, advances the current time past it, resets
 * the daily and working-time counters in the RDI values and moves on to a drive state through
 * setNextState. The length comes from the user's weekly rest selection for an empty schedule and
 * from MINWR otherwise. Rest already counted in CORT is subtracted, and the result never drops
 * below zero.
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

public class ScheduleDDSWeeklyRestActivityCalculationState extends ScheduleDDSActivityCalculationState implements CalculationState {

    @Override
    public void calculate(CalculationContext context) {

        int activityDurationMinutes;
        RDIValues rdiValues = context.getRdiValues();
        Schedule ddsSchedule = context.getDdsSchedule();

        // first rest uses the user-selected duration, later ones the minimal weekly rest
        if (ddsSchedule.isEmpty()) {

            activityDurationMinutes = context.getDomainModel().getWeeklyRestDurationSelected();
        } else {

            activityDurationMinutes = rdiValues.getMINWRMinutes();
        }

        // reduce by the rest time already taken
        activityDurationMinutes = Math.max(0, activityDurationMinutes - rdiValues.getCORTMinutes());
        // The rest starts at the current time, directly after the last scheduled activity. A
        // clamped duration is still added as an activity; e.g. target 2700 with CORT 300 gives
        // 2400 minutes, and CORT 3000 gives a zero-length rest.
        long startTime = context.getCurrentTime().getTime();
        long endTime = startTime + Utility.minutesToMills(activityDurationMinutes);
        DDSActivity ddsActivity = context.getActivitiesPool().acquireActivity();
        ddsActivity.setTime(startTime, endTime);
        ddsActivity.setDDSActivityType(DDSActivityType.WEEKLY_REST);
        ddsSchedule.addNextActivity(ddsActivity);
        context.setCurrentTime(endTime);
        updateRdiValues(context);

        // go to Drive state.
        setNextState(context, context.getCalculationStatesFactory().createDriveActivityScheduleCalculationState());
    }

    /**
     * Zeroes CORT, CUBT, CODT, CUDDT, COAT and the WT counters, sets WTMINBT to 30 and TLSNWR to
     * 780, and gives TLSNDR the normal daily work constant. CUWDT and CU2WDT keep their values,
     * and the D1WS type becomes drive to match the next state.
     */
    private void updateRdiValues(CalculationContext context) {

        RDIValues rdiValues = context.getRdiValues();
        rdiValues.setCORTMinutes(0);
        rdiValues.setCUBTMinutes(0);
        rdiValues.setCODTMinutes(0);
        rdiValues.setCUDDTMinutes(0);
        rdiValues.setTLSNDRMinutes(Constants.NORMAL_DAILY_WORK_DURATION_IN_MINUTES);
        rdiValues.setTLSNWRMinutes(780);
        rdiValues.setCOATMinutes(0);
        rdiValues.setD1WSType(RDIValues.D1WS_DRIVE);

        rdiValues.setWTCUBTminutes(0);
        rdiValues.setWTCUWWTminutes(0);
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUDWTminutes(0);
    }
}
