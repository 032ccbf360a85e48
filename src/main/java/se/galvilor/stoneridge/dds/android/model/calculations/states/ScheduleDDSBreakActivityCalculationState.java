/*
 * Schedules a break. It works out how long the break must be and checks that it fits before the
 * next daily or weekly rest. If it does not fit, nothing is added and control goes to the
 * unknown-work state. If it fits, a BREAK or AVAILABLE_BREAK activity is appended at the current
 * time, the time and RDI counters are advanced, and the drive state is requested through
 * setNextState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationStatesFactory;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleDDSBreakActivityCalculationState extends ScheduleDDSActivityCalculationState implements CalculationState {
    @Override
    public void calculate(final CalculationContext context) {
        final RDIValues rdiValues = context.getRdiValues();
        final int CUBT = rdiValues.getCUBTMinutes();
        final CalculationStatesFactory calculationStatesFactory = context.getCalculationStatesFactory();

        final int breakActivityDuration;
        final int newCUBT;
        final int breakDuration;
        // For the first activity, a selected break of 15 gives a 15-minute break and any other
        // selection gives 45. The break already taken (CUBT) counts in full.
        if (context.getDdsSchedule().isEmpty()) {
            breakDuration = ((context.getDomainModel().getBreakDurationSelected() == 15) ? 15 : 45);
            newCUBT = CUBT;
        } else {
            breakDuration = 45;
            // Later breaks are always 45 minutes. Only a CUBT in the range 15 to 44 counts, and it
            // counts as exactly 15: CUBT 20 leaves a 30-minute break, while CUBT 10 or 50 leaves a
            // full 45.
            newCUBT = ((CUBT < 15) || (CUBT >= 45)) ? 0 : 15;
        }
        // This is floored at zero, so on an empty schedule with 45 selected and CUBT 50, the
        // result is 45 - 50 = -5, which becomes a zero-length break.
        breakActivityDuration = Math.max(0, breakDuration - newCUBT);

        final int timeLeftBeforeRest = Math.min(rdiValues.getTLSNDRMinutes(), rdiValues.getTLSNWRMinutes());
        // Because the test uses >=, a break that would use up exactly the time left before rest is
        // also refused.
        if (breakActivityDuration >= timeLeftBeforeRest) {
            setNextState(context, calculationStatesFactory.createUnknownWorkActivityScheduleCalculationState());
            return;
        }

        long activityStartTimeMills = context.getCurrentTime().getTime();
        long activityEndTimeMills = activityStartTimeMills + Utility.minutesToMills(breakActivityDuration);
        DDSActivity breakActivity = context.getActivitiesPool().acquireActivity();
        breakActivity.setTime(activityStartTimeMills, activityEndTimeMills);
        // The break type follows the RDI D1WS state: AVAILABLE yields AVAILABLE_BREAK, and every
        // other value yields BREAK.
        if( rdiValues.getD1WSType() == RDIValues.D1WS_AVAILABLE) {
            breakActivity.setDDSActivityType(DDSActivityType.AVAILABLE_BREAK);
        } else {
            breakActivity.setDDSActivityType(DDSActivityType.BREAK);
        }
        context.getDdsSchedule().addNextActivity(breakActivity);
        context.setCurrentTime(activityEndTimeMills);

        updateRdiValues(context, breakActivityDuration, breakDuration);

        setNextState(context, calculationStatesFactory.createDriveActivityScheduleCalculationState());
    }

    private void updateRdiValues(final CalculationContext context, final int breakTimeMinutes, final int breakDuration) {
        RDIValues rdiValues = context.getRdiValues();

        // breakDuration is only ever 15 or 45 when called from calculate. A 45-minute break clears
        // continuous driving and the break counter, while a 15-minute break records the first part
        // of a split break.
        if (breakDuration == 45) {
            rdiValues.setCODTMinutes(0);
            rdiValues.setCUBTMinutes(0);
        } else if (breakDuration == 15) {
            rdiValues.setCUBTMinutes(15);
        } else {
            throw new IllegalStateException();
        }

        rdiValues.setCORTMinutes(0);
        // The activity minutes are subtracted here, not breakDuration, so a break shortened by an
        // earlier CUBT only uses up the minutes actually scheduled.
        rdiValues.setTLSNDRMinutes(rdiValues.getTLSNDRMinutes() - breakTimeMinutes);
        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() - breakTimeMinutes);
        rdiValues.setCOATMinutes(0);
        // The state is set to drive so that later routing treats the driver as ready to drive
        // again.
        rdiValues.setD1WSType(RDIValues.D1WS_DRIVE);
        rdiValues.setWTCUBTminutes(rdiValues.getWTCUBTminutes() + breakTimeMinutes);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUDWTminutes(rdiValues.getWTCUDWTminutes());
    }
}
