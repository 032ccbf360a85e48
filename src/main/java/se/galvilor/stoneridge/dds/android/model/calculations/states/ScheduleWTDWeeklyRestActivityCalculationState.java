/*
 * Schedules one WTD weekly rest activity at the current time, then resets the RDI counters as if
 * that rest had been completed, and moves to the WTD work state. The rest length is a minimum rest
 * in minutes less the rest already counted in CORT, floored at zero. That minimum comes from the
 * driver's selection when the schedule is empty and from RDI MINWR otherwise. The counter reset
 * must come after the duration is computed, because it zeroes CORT.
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

public class ScheduleWTDWeeklyRestActivityCalculationState extends ScheduleWTDActivityCalculationState implements CalculationState
{
    @Override
    public void calculate( CalculationContext context )
    {
        RDIValues rdiValues = context.getRdiValues();

        Schedule wtdSchedule = context.getWtdSchedule();

        int minRestTime;

        if( wtdSchedule.isEmpty() )
        {
            // case: first activity in the schedule
            minRestTime = context.getDomainModel().getWeeklyRestDurationSelected();
        }
        else
        {
            // case: use the RDI minimum weekly rest time
            minRestTime = rdiValues.getMINWRMinutes();
        }

        // Example: a minimum of 2700 and CORT of 600 give a 2100-minute rest; if CORT exceeds the
        // minimum, the negative result is clamped to 0 on the next line.
        int newWeeklyRestActivityDuration = minRestTime - rdiValues.getCORTMinutes();
        newWeeklyRestActivityDuration = Math.max( 0, newWeeklyRestActivityDuration );

        long activityStartTimeMills = context.getCurrentTime().getTime();
        long activityEndTimeMills = activityStartTimeMills + Utility.minutesToMills( newWeeklyRestActivityDuration );
        DDSActivity weeklyRestActivity = context.getActivitiesPool().acquireActivity();
        weeklyRestActivity.setTime( activityStartTimeMills, activityEndTimeMills );
        weeklyRestActivity.setDDSActivityType( DDSActivityType.WTD_REST );
        wtdSchedule.addNextActivity( weeklyRestActivity );

        // Advances the context clock so the next state starts its activity where this rest ends.
        context.setCurrentTime( activityEndTimeMills );

        updateRdiValues( context );

        setNextState( context, context.getCalculationStatesFactory().createWtdWorkActivityScheduleCalculationState() );
    }

    /**
     * Overwrites the RDI values in place, so the states that run later in this calculation plan
     * from the reset counters. TLSNDR is set to the normal daily work duration and TLSNWR to 780.
     */
    private void updateRdiValues( CalculationContext context )
    {
        RDIValues rdiValues = context.getRdiValues();

        // WTD weekly rest finished: reset the counters
        rdiValues.setCORTMinutes( 0 );
        rdiValues.setCUBTMinutes( 0 );
        rdiValues.setCODTMinutes( 0 );
        rdiValues.setCUDDTMinutes( 0 );
        rdiValues.setTLSNDRMinutes( Constants.NORMAL_DAILY_WORK_DURATION_IN_MINUTES );
        rdiValues.setTLSNWRMinutes( 780 );
        rdiValues.setCOATMinutes( 0 );

        rdiValues.setD1WSType( RDIValues.D1WS_DRIVE );

        // All WT work and break counters return to zero, except the minimum break time, which is
        // set to 30 minutes.
        rdiValues.setWTCUBTminutes( 0 );
        rdiValues.setWTCUWWTminutes( 0 );
        rdiValues.setWTCOWTminutes( 0 );
        rdiValues.setWTMINBTminutes( 30 );
        rdiValues.setWTCUDWTminutes( 0 );
    }

}
