/*
 * Schedules a daily rest. It appends a DAILY_REST activity at the current time that lasts the
 * minimum daily rest minus rest already taken. It then advances the time, resets the daily
 * counters and requests the drive state through setNextState. Unlike the break state, it does not
 * check whether the rest fits before a limit.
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

public class ScheduleDDSDailyRestActivityCalculationState extends ScheduleDDSActivityCalculationState implements CalculationState {
    @Override
    public void calculate(final CalculationContext context) {
        final RDIValues rdiValues = context.getRdiValues();
        Schedule ddsSchedule = context.getDdsSchedule();

        final int minDailyRest;
        // The first activity uses the user's selected daily rest duration. Later rests use the RDI
        // minimum (MINDR).
        if (ddsSchedule.isEmpty()) {
            minDailyRest = context.getDomainModel().getDailyRestDurationSelected();
        } else {
            minDailyRest = rdiValues.getMINDRMinutes();
        }

        // Rest already accumulated (CORT) is credited. For example, a minimum of 660 with CORT 120
        // gives 540 minutes, and a CORT above the minimum gives zero.
        int dailyRestActivityDuration = Math.max(0, minDailyRest - rdiValues.getCORTMinutes());

        long activityStartTimeMills = context.getCurrentTime().getTime();
        long activityEndTimeMills = activityStartTimeMills + Utility.minutesToMills(dailyRestActivityDuration);
        DDSActivity dailyRestActivity = context.getActivitiesPool().acquireActivity();
        dailyRestActivity.setTime(activityStartTimeMills, activityEndTimeMills);
        dailyRestActivity.setDDSActivityType(DDSActivityType.DAILY_REST);
        ddsSchedule.addNextActivity(dailyRestActivity);
        context.setCurrentTime(activityEndTimeMills);

        updateRdiValues(context, dailyRestActivityDuration);

        setNextState(context, context.getCalculationStatesFactory().createDriveActivityScheduleCalculationState());
    }

    private void updateRdiValues(final CalculationContext context, final int dailyRestTimeMinutes) {
        RDIValues rdiValues = context.getRdiValues();

        // A completed daily rest clears continuous and daily driving, break and rest counters, and
        // the daily working-time counters. The weekly working-time counter is kept.
        rdiValues.setCORTMinutes(0);
        rdiValues.setCUBTMinutes(0);
        rdiValues.setCODTMinutes(0);
        rdiValues.setCUDDTMinutes(0);
        // Time left before the next daily rest restarts from the normal daily work duration, while
        // time left before weekly rest keeps counting down by the rest just scheduled.
        rdiValues.setTLSNDRMinutes(Constants.NORMAL_DAILY_WORK_DURATION_IN_MINUTES);

        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() - dailyRestTimeMinutes);
        rdiValues.setCOATMinutes(0);
        rdiValues.setD1WSType(RDIValues.D1WS_DRIVE);
        rdiValues.setWTCUBTminutes(0);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUDWTminutes(0);
    }
}
