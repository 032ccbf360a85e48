/*
 * Schedules a driving period. Its length is the minimal drive time in the priority table, which
 * the preceding priority-table state filled in. The activity is appended at the current time, then
 * the time advances and the driving counters go up while the time-left counters go down. After
 * that, the unknown-rest state is requested through setNextState.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleDDSDriveActivityCalculationState extends ScheduleDDSActivityCalculationState implements CalculationState {
    @Override
    public void calculate(final CalculationContext context) {
        PriorityTable priorityTable = context.getPriorityTable();
        // A zero minimal drive time yields a zero-length activity that is still appended to the
        // schedule.
        int driveActivityDuration = priorityTable.getMinimalDriveTime();

        long activityStartTimeMills = context.getCurrentTime().getTime();
        long activityEndTimeMills = activityStartTimeMills + Utility.minutesToMills(driveActivityDuration);
        DDSActivity driveActivity = context.getActivitiesPool().acquireActivity();
        driveActivity.setTime(activityStartTimeMills, activityEndTimeMills);
        RDIValues rdiValues = context.getRdiValues();
        DDSActivityType activityType;
        // An AVAILABLE state schedules AVAILABLE_OTHER_WORK, and WORK or DRIVE schedules DRIVE.
        // Any other state, REST included, throws, so this state must not be entered while the RDI
        // state is rest.
        switch(rdiValues.getD1WSType()) {
            case RDIValues.D1WS_AVAILABLE:
                activityType = DDSActivityType.AVAILABLE_OTHER_WORK;
                break;
            case RDIValues.D1WS_WORK:
            case RDIValues.D1WS_DRIVE:
                activityType = DDSActivityType.DRIVE;
                break;
            default:
                throw new IllegalStateException();
        }
        driveActivity.setDDSActivityType(activityType);
        context.getDdsSchedule().addNextActivity(driveActivity);
        context.setCurrentTime(activityEndTimeMills);

        updateRdiValues(context, driveActivityDuration);

        setNextState(context, context.getCalculationStatesFactory().createUnknownRestActivityScheduleCalculationSate());
    }

    private void updateRdiValues(final CalculationContext context, final int driveTimeMinutes) {
        RDIValues rdiValues = context.getRdiValues();

        // Driving minutes are added to the continuous, daily, weekly and two-weekly drive counters
        // and subtracted from both time-left counters. For example, 120 minutes with TLSNDR 300
        // leaves 180.
        rdiValues.setCORTMinutes(0);
        rdiValues.setCODTMinutes(rdiValues.getCODTMinutes() + driveTimeMinutes);
        rdiValues.setCUDDTMinutes(rdiValues.getCUDDTMinutes() + driveTimeMinutes);
        rdiValues.setCUWDTMinutes(rdiValues.getCUWDTMinutes() + driveTimeMinutes);
        rdiValues.setCU2WDTMinutes(rdiValues.getCU2WDTMinutes() + driveTimeMinutes);
        rdiValues.setTLSNDRMinutes(rdiValues.getTLSNDRMinutes() - driveTimeMinutes);
        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() - driveTimeMinutes);
        rdiValues.setCOATMinutes(0);
        // The state is set to rest because this state always hands over to the unknown-rest state
        // next.
        rdiValues.setD1WSType(RDIValues.D1WS_REST);
        // Continuous working time restarts from zero. The other working-time counters are written
        // back with their own values, and the minimum break is set to 30.
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCUDWTminutes(rdiValues.getWTCUDWTminutes());
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUBTminutes(rdiValues.getWTCUBTminutes());
    }
}
