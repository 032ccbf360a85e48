/*
 * Schedules the remaining ferry suspension time as a FERRY_WORK activity in the WTD schedule,
 * advances the current time past it and books that time into the RDI values. It then continues
 * with a WTD ferry rest state, so ferry handling runs interruption, then ferry rest, then WTD
 * work.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationContext;
import se.galvilor.stoneridge.dds.android.model.calculations.CalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.Utility;

public class ScheduleWTDFerryInterruptionActivityCalculationState extends ScheduleWTDActivityCalculationState implements CalculationState {

    @Override
    public void calculate(CalculationContext context) {

        RDIValues rdiValues = context.getRdiValues();
        // A negative D1FTREMIT is clamped to zero, giving a zero-length activity that leaves the
        // added and subtracted counters unchanged.
        int remainingFerrySuspensionTime = Math.max(0, rdiValues.getD1FTREMITminutes());

        long startTime = context.getCurrentTime().getTime();
        long endTime = startTime + Utility.minutesToMills(remainingFerrySuspensionTime);
        DDSActivity ddsActivity = context.getActivitiesPool().acquireActivity();
        ddsActivity.setTime(startTime, endTime);
        ddsActivity.setDDSActivityType(DDSActivityType.FERRY_WORK);
        context.getWtdSchedule().addNextActivity(ddsActivity);
        context.setCurrentTime(endTime);
        updateRdiValues(context, remainingFerrySuspensionTime);

        // go to Ferry Rest
        setNextState(context, context.getCalculationStatesFactory().createWtdFerryRestActivityScheduleCalculationState());
    }

    /**
     * Adds the duration to CODT, CUDDT, CUWDT and CU2WDT and subtracts it from both time-left
     * values; e.g. 40 minutes turn CODT 100 into 140 and TLSNDR 300 into 260. It also clears CORT,
     * COAT and WTCOWT, sets WTMINBT to 30 and marks the D1WS type as rest.
     */
    private void updateRdiValues(CalculationContext context, int drivingTimeMinutes) {

        RDIValues rdiValues = context.getRdiValues();
        rdiValues.setCORTMinutes(0);
        rdiValues.setCODTMinutes(rdiValues.getCODTMinutes() + drivingTimeMinutes);
        rdiValues.setCUDDTMinutes(rdiValues.getCUDDTMinutes() + drivingTimeMinutes);
        rdiValues.setCUWDTMinutes(rdiValues.getCUWDTMinutes() + drivingTimeMinutes);
        rdiValues.setCU2WDTMinutes(rdiValues.getCU2WDTMinutes() + drivingTimeMinutes);
        rdiValues.setTLSNDRMinutes(rdiValues.getTLSNDRMinutes() -drivingTimeMinutes);
        rdiValues.setTLSNWRMinutes(rdiValues.getTLSNWRMinutes() -drivingTimeMinutes);
        rdiValues.setCOATMinutes(0);
        rdiValues.setD1WSType(RDIValues.D1WS_REST);
        rdiValues.setWTCOWTminutes(0);
        rdiValues.setWTCUWWTminutes(rdiValues.getWTCUWWTminutes());
        rdiValues.setWTCUDWTminutes(rdiValues.getWTCUDWTminutes());
        rdiValues.setWTMINBTminutes(30);
        rdiValues.setWTCUBTminutes(rdiValues.getWTCUBTminutes());
    }
}
