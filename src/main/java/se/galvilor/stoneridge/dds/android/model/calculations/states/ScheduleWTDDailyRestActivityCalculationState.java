/*
 * Appends a WTD_REST activity to the WTD schedule, moves the current time past it, starts a new
 * day in the RDI values and continues with a WTD work state through setNextState. The length is
 * the user's daily rest selection for an empty WTD schedule and MINDR otherwise.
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

public class ScheduleWTDDailyRestActivityCalculationState extends ScheduleWTDActivityCalculationState implements CalculationState {

    @Override
    public void calculate(CalculationContext context) {

        int activityDurationMinutes;
        RDIValues rdiValues = context.getRdiValues();
        Schedule wtdSchedule = context.getWtdSchedule();

        if (wtdSchedule.isEmpty()) {

            // first rest uses the user-selected duration
            activityDurationMinutes = context.getDomainModel().getDailyRestDurationSelected();
        } else {

            activityDurationMinutes = rdiValues.getMINDRMinutes();
        }
        // reduce by the rest time already taken
        activityDurationMinutes = Math.max(0, activityDurationMinutes - rdiValues.getCORTMinutes());
        // Example: a selection of 660 with CORT 60 gives 600 minutes, while CORT 700 gives 0 and a
        // zero-length rest that is still added.
        long startTime = context.getCurrentTime().getTime();
        long endTime = startTime + Utility.minutesToMills(activityDurationMinutes);
        DDSActivity ddsActivity = context.getActivitiesPool().acquireActivity();
        ddsActivity.setTime(startTime, endTime);
        ddsActivity.setDDSActivityType(DDSActivityType.WTD_REST);
        wtdSchedule.addNextActivity(ddsActivity);
        context.setCurrentTime(endTime);
        updateRdiValues(context, activityDurationMinutes);

        // go to Work Other
        setNextState(context, context.getCalculationStatesFactory().createWtdWorkActivityScheduleCalculationState());
    }

    /**
     * Zeroes the daily counters and the WT values except WTCUWWT, sets WTMINBT to 30 and sets
     * TLSNDR to the normal daily work constant. TLSNWR is lowered by the rest length instead of
     * being reset, e.g. 900 after a 600-minute rest becomes 300. The D1WS type becomes drive.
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
        rdiValues.setWTCUBTminutes(0);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUDWTminutes(0);
    }
}
