/*
 * Computes remaining session and weekly work time from the RDI counters, with the same clamped
 * formulas as the WTD work scheduling state. It stores these and today's cumulative break time in
 * the domain model, then sets the app warning code. An active RDI warning leaves the app warning
 * as it is. While working, daily-limit warnings are checked before session-limit ones; otherwise a
 * break warning or pre-warning is kept and any other app warning is cleared.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;

public class WorkOverviewCalculationState75 extends SequentialCalculationState
{
    /**
     * Minutes before a limit at which the pre-warning starts: with 15, a remaining time of 1 to 15
     * gives the pre-warning, and 0 gives the full warning.
     */
    private static final int PRE_WARNING_MINUTES_THRESHOLD = 15;

    @Override
    protected void calculateInternal( CalculationContext context )
    {
        RDIValues rdiValues = context.getRdiValues();

        int continuousWorkTime = rdiValues.getWTCOWTminutes(); // a.k.a. COWT

        int cumulativeWeeklyWorkTime = rdiValues.getWTCUWWTminutes();
        int remainingWeeklyWorkTime = Math.max( Constants.MAX_WEEKLY_WORK_TIME - cumulativeWeeklyWorkTime, 0 );
        int remainingDailyWorkTime = Math.max( 0,
                Math.min( Math.min( rdiValues.getTLSNDRMinutes(), rdiValues.getTLSNWRMinutes() ), remainingWeeklyWorkTime ) );
        int remainingSessionWorkTime = Math.min( remainingDailyWorkTime,
                Math.max( 0, Constants.MAX_CONTINUOUS_WORK_TIME - continuousWorkTime ) );

        DomainModel domainModel = context.getDomainModel();
        // Only the session and weekly figures are stored; the daily figure is used only for the
        // warnings below.
        domainModel.setSessionWorkTimeRemaining( remainingSessionWorkTime );
        domainModel.setWeeklyWorkTimeRemaining( remainingWeeklyWorkTime );

        domainModel.setBreakTimeToday( rdiValues.getWTCUBTminutes() );

        if( domainModel.getRdiWarningCode() != Constants.WARNING_CODE_NONE )
        {
            // an RDI warning is active, leave the app warning untouched
        }
        else if( rdiValues.getD1WSType() == RDIValues.D1WS_WORK )
        {
            // case: currently working
            if( remainingDailyWorkTime <= 0 )
            {
                // Daily checks come first, so with no daily minutes left the 60h warning wins,
                // even when the session time is also used up.
                domainModel.setAppWarningCode( Constants.WARNING_WTD_60h_WARNING );
            }
            else if( remainingDailyWorkTime <= PRE_WARNING_MINUTES_THRESHOLD )
            {
                domainModel.setAppWarningCode( Constants.WARNING_WTD_60h_PRE_WARNING );
            }
            else if( remainingSessionWorkTime <= 0 )
            {
                // Session time never exceeds daily time, so this branch is reached only when more
                // than 15 daily minutes remain and the session time is 0.
                domainModel.setAppWarningCode( Constants.WARNING_WTD_6h_WARNING );
            }
            else if( remainingSessionWorkTime <= PRE_WARNING_MINUTES_THRESHOLD )
            {
                // Example: daily 40 and session 10 skip both daily checks and give the 6h
                // pre-warning.
                domainModel.setAppWarningCode( Constants.WARNING_WTD_6h_PRE_WARNING );
            }
            else
            {
                domainModel.setAppWarningCode( Constants.WARNING_CODE_NONE );
            }
        }
        else if( domainModel.getAppWarningCode() == Constants.WARNING_BREAK_WARNING
                || domainModel.getAppWarningCode() == Constants.WARNING_BREAK_PRE_WARNING )
        {
            // keep the current app warning
        }
        else
        {
            // otherwise reset the warning code
            domainModel.setAppWarningCode( Constants.WARNING_CODE_NONE );
        }
    }

}
