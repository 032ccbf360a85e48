/*
 * Schedules the driving part of a ferry or train crossing. Its length is the remaining
 * interruption time from RDI (D1FTREMIT), floored at zero. A FERRY_DRIVE activity is appended at
 * the current time, then the time advances and the counters change exactly as for ordinary
 * driving. The ferry-rest state is always requested next through setNextState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleDDSFerryInterruptionActivityCalculationState75 extends ScheduleDDSActivityCalculationState implements CalculationState {
    @Override
    public void calculate(final CalculationContext context) {
        // A negative RDI remainder becomes a zero-length activity rather than one that ends before
        // it starts.
        int interruptionDuration = Math.max(0, context.getRdiValues().getD1FTREMITminutes());

        long activityStartTimeMills = context.getCurrentTime().getTime();
        long activityEndTimeMills = activityStartTimeMills + Utility.minutesToMills(interruptionDuration);
        DDSActivity driveActivity = context.getActivitiesPool().acquireActivity();
        driveActivity.setTime(activityStartTimeMills, activityEndTimeMills);
        // Unlike the ordinary drive state, the type does not depend on the RDI D1WS state, so no
        // state value makes this step throw.
        driveActivity.setDDSActivityType(DDSActivityType.FERRY_DRIVE);
        context.getDdsSchedule().addNextActivity(driveActivity);
        context.setCurrentTime(activityEndTimeMills);

        updateRdiValues(context, interruptionDuration);

        setNextState(context, context.getCalculationStatesFactory().createFerryRestActivityScheduleCalculationState());
    }

    private void updateRdiValues(final CalculationContext context, final int driveTimeMinutes) {
        RDIValues rdiValues = context.getRdiValues();

        rdiValues.setCORTMinutes(0);
        // Interruption minutes count as driving: they are added to the continuous, daily, weekly
        // and two-weekly counters and subtracted from both time-left-to-rest counters.
        rdiValues.setCODTMinutes(rdiValues.getCODTMinutes() + driveTimeMinutes);
        rdiValues.setCUDDTMinutes(rdiValues.getCUDDTMinutes() + driveTimeMinutes);
        rdiValues.setCUWDTMinutes(rdiValues.getCUWDTMinutes() + driveTimeMinutes);
        rdiValues.setCU2WDTMinutes(rdiValues.getCU2WDTMinutes() + driveTimeMinutes);
        rdiValues.setTLSNDRMinutes(rdiValues.getTLSNDRMinutes() - driveTimeMinutes);
        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() - driveTimeMinutes);
        rdiValues.setCOATMinutes(0);
        // The state is set to rest, which matches the ferry-rest activity that follows.
        rdiValues.setD1WSType(RDIValues.D1WS_REST);
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCUDWTminutes(rdiValues.getWTCUDWTminutes());
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUBTminutes(rdiValues.getWTCUBTminutes());
    }
}
