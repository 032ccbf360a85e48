/*
 * Schedules one WTD work activity as long as the tightest remaining work limit allows, updates the
 * RDI counters, and hands over to the unknown-rest state. The length is the smallest of three
 * budgets, each floored at zero: remaining weekly work time, remaining daily time (capped by
 * TLSNDR and TLSNWR) and what is left of the continuous work limit. The counters then grow by that
 * length. When the schedule already holds activities, WTMINBT is set to 45 or to the normal daily
 * rest duration, depending on whether 45 more minutes of work still fit.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleWTDWorkActivityCalculationState extends ScheduleWTDActivityCalculationState implements CalculationState
{
    @Override
    public void calculate( CalculationContext context )
    {
        RDIValues rdiValues = context.getRdiValues();

        int continuousWorkTime = rdiValues.getWTCOWTminutes(); // a.k.a. COWT

        int cumulativeWeeklyWorkTime = rdiValues.getWTCUWWTminutes();
        // Weekly budget left, clamped so that passing the maximum yields 0 rather than a negative
        // duration.
        int remainingWeeklyWorkTime = Math.max( Constants.MAX_WEEKLY_WORK_TIME - cumulativeWeeklyWorkTime, 0 );
        // The daily budget is the smaller of TLSNDR and TLSNWR, cut to the weekly budget and
        // floored at zero.
        int remainingDailyWorkTime = Math.max( 0,
                Math.min( Math.min( rdiValues.getTLSNDRMinutes(), rdiValues.getTLSNWRMinutes() ), remainingWeeklyWorkTime ) );
        // The session budget is what remains of the continuous work limit, never more than the
        // daily budget.
        int remainingSessionWorkTime = Math.min( remainingDailyWorkTime,
                Math.max( 0, Constants.MAX_CONTINUOUS_WORK_TIME - continuousWorkTime ) );

        // The session budget is already capped by the daily budget, and the daily by the weekly,
        // so this equals remainingSessionWorkTime. Example: weekly left 300, TLSNDR 200, TLSNWR
        // 500 and continuous left 120 give a daily budget of 200 and a 120-minute activity.
        int newWorkActivityDuration = Math.min( remainingSessionWorkTime, Math.min( remainingDailyWorkTime, remainingWeeklyWorkTime ) );

        long activityStartTimeMills = context.getCurrentTime().getTime();
        // A zero duration still produces an activity whose start and end coincide.
        long activityEndTimeMills = activityStartTimeMills + Utility.minutesToMills( newWorkActivityDuration );
        DDSActivity workActivity = context.getActivitiesPool().acquireActivity();
        workActivity.setTime( activityStartTimeMills, activityEndTimeMills );
        workActivity.setDDSActivityType( DDSActivityType.WTD_WORK );
        context.setCurrentTime( activityEndTimeMills );

        // Counters are updated before the activity is appended, so the emptiness check in
        // updateRdiValues sees the schedule without this activity; the first work block of an
        // empty schedule therefore leaves WTMINBT unchanged.
        updateRdiValues( context, newWorkActivityDuration );

        context.getWtdSchedule().addNextActivity( workActivity );

        setNextState( context, context.getCalculationStatesFactory().createWtdUnknownRestActivityScheduleCalculationSate() );
    }

    /**
     * Subtracts the work from TLSNDR and TLSNWR and adds it to the weekly, continuous and daily
     * work totals. From non-negative values the subtraction cannot go below zero, because the
     * duration never exceeds the smaller of the two.
     */
    private void updateRdiValues( CalculationContext context, int newWorkActivityDuration )
    {
        RDIValues rdiValues = context.getRdiValues();

        rdiValues.setTLSNDRMinutes( rdiValues.getTLSNDRMinutes() - newWorkActivityDuration );

        rdiValues.setTLSNWRMinutes( rdiValues.getTLSNWRMinutes() - newWorkActivityDuration );

        // ***** WORK TIME FIELDS:

        // Cumulative break time is left unchanged by work
        rdiValues.setWTCUBTminutes( rdiValues.getWTCUBTminutes() );
        // Cumulative weekly work time (WWT)
        rdiValues.setWTCUWWTminutes( rdiValues.getWTCUWWTminutes() + newWorkActivityDuration );
        // Continuous work time (COWT)
        rdiValues.setWTCOWTminutes( rdiValues.getWTCOWTminutes() + newWorkActivityDuration );
        // Cumulative daily work time
        rdiValues.setWTCUDWTminutes( rdiValues.getWTCUDWTminutes() + newWorkActivityDuration );

        rdiValues.setD1WSType( RDIValues.D1WS_REST );


        if( !context.getWtdSchedule().isEmpty() )
        {
            // update WTMINBT only if there are already activities in the wtd schedule
            int cumulativeWeeklyWorkTime = rdiValues.getWTCUWWTminutes();
            int remainingWeeklyWorkTime = Math.max( Constants.MAX_WEEKLY_WORK_TIME - cumulativeWeeklyWorkTime, 0 );
            int remainingDailyWorkTime = Math.max( 0,
                    Math.min( Math.min( rdiValues.getTLSNDRMinutes(), rdiValues.getTLSNWRMinutes() ), remainingWeeklyWorkTime ) );

            // Checks whether 45 more minutes of work would still fit within both budgets
            // recomputed from the updated counters. Example: daily 100 and weekly 400 give 55 and
            // 355, both positive, so WTMINBT becomes 45. A daily budget of exactly 45 gives 0 and
            // falls to the daily rest value.
            remainingDailyWorkTime -= 45;
            remainingWeeklyWorkTime -= 45;

            if( remainingDailyWorkTime > 0 && remainingWeeklyWorkTime > 0 )
            {
                // min break available to prolong the working time (for daily or weekly working time)
                rdiValues.setWTMINBTminutes( 45 );
            }
            else
            {
                rdiValues.setWTMINBTminutes( Constants.NORMAL_DAILY_REST_DURATION );
            }
        }
    }

}
