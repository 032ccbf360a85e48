/*
 * Chooses which scheduling state follows an unknown rest in the DDS schedule and stores it with
 * context.setState. An empty schedule follows the user's selected rest type. A non-empty schedule
 * goes to other work when daily drive time is used up but both time-left values are still
 * positive. Otherwise it maps the priority table's value through
 * getCalculationStateBasedOnPriority. Because calculate is final, subclasses can change only that
 * priority mapping.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationStatesFactory;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry;

public class ScheduleDDSUnknownRestActivityCalculationState74 implements CalculationState {

    @Override
    public final void calculate(CalculationContext context) {
        CalculationState nextState;
        // Remaining time of the MAX_DAILY_DRIVE_TIME entry; it is only compared with zero, so any
        // value of zero or less counts as used up.
        int driveTimeRemaining = context.getPriorityTable().getEntryByAlias(PriorityTableEntry.Alias.MAX_DAILY_DRIVE_TIME).getDriveTimeRemaining();
        RDIValues rdiValues = context.getRdiValues();
        CalculationStatesFactory calculationStatesFactory = context.getCalculationStatesFactory();

        // other work is scheduled only for a later activity with no drive time left but work time still available
        if(context.getDdsSchedule().isEmpty() || driveTimeRemaining > 0 || Math.min(rdiValues.getTLSNDRMinutes(), rdiValues.getTLSNWRMinutes()) <= 0) {

            // Example: drive time remaining 0 with TLSNDR 120 and TLSNWR 45 gives a minimum of 45,
            // so a non-empty schedule skips this block and goes to other work. With TLSNWR 0, it
            // lands here and uses the priority table.
            if(context.getDdsSchedule().isEmpty()) {

                // current activity: use the rest type selected by the user
                switch (context.getDomainModel().getRestTypeSelected()) {
                    case BREAK:
                        nextState = calculationStatesFactory.createBreakActivityScheduleCalculationState();
                        break;
                    case DAILY_REST:
                        nextState = calculationStatesFactory.createDailyRestActivityScheduleCalculationState();
                        break;
                    case WEEKLY_REST:
                        nextState = calculationStatesFactory.createWeeklyRestActivityScheduleCalculationState();
                        break;
                    case WAIT_FOR_UTC_WEEK:
                        nextState = calculationStatesFactory.createWaitForUTCWeekActivityScheduleCalculationState();
                        break;
                    default:
                        // Any rest type without a case here throws IllegalStateException; a null
                        // selection fails in the switch itself with NullPointerException.
                        throw new IllegalStateException();
                }
            } else{

                nextState = getCalculationStateBasedOnPriority(context);
            }
        } else {

            // The work state subtracts this minimum from both time-left values, so on its return
            // to unknown rest the minimum is zero and the priority branch is taken.
            nextState = calculationStatesFactory.createUnknownWorkActivityScheduleCalculationState();
        }

        context.setState(nextState);
    }

    /**
     * Maps the priority value as follows: 1 gives a break, 2 and 5 a daily rest, 3 and 4 the UTC
     * week wait, and 6 a weekly rest. Any other value throws IllegalStateException.
     */
    protected CalculationState getCalculationStateBasedOnPriority(CalculationContext context) {

        CalculationState nextState;
        CalculationStatesFactory calculationStatesFactory = context.getCalculationStatesFactory();
        int maximalPriorityForMinimalDriveTime = context.getPriorityTable().getMaximalPriorityForMinimalDriveTime();

        switch(maximalPriorityForMinimalDriveTime) {
            case 1:
                nextState = calculationStatesFactory.createBreakActivityScheduleCalculationState();
                break;
            case 4:
                nextState = calculationStatesFactory.createWaitForUTCWeekActivityScheduleCalculationState();
                break;
            case 3:
                nextState = calculationStatesFactory.createWaitForUTCWeekActivityScheduleCalculationState();
                break;
            case 2:
                nextState = calculationStatesFactory.createDailyRestActivityScheduleCalculationState();
                break;
            case 6:
                nextState = calculationStatesFactory.createWeeklyRestActivityScheduleCalculationState();
                break;
            case 5:
                nextState = calculationStatesFactory.createDailyRestActivityScheduleCalculationState();
                break;

            default:
                throw new IllegalStateException();
        }

        return nextState;
    }
}
