/*
 * Runs the same break and rest option calculation as BreakAndRestOptionsCalculationState74 but
 * maps a priority range of 1 to 8 to the offered options. Only getBreakRestData is overridden, so
 * the rebuild trigger, durations, activity placement and warnings are inherited unchanged.
 */
package se.galvilor.stoneridge.dds.android.model.calculations.states;

import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.calculations.PriorityTable;

public class BreakAndRestOptionsCalculationState75 extends BreakAndRestOptionsCalculationState74 {

    @Override
    protected BreakRestData getBreakRestData(PriorityTable priorityTable) {

        boolean isBreakAvailable;
        boolean isDailyRestAvailable;
        boolean isWeeklyRestAvailable;
        DDSActivityType defaultSelectedRestType;

        // Priorities 1 and 3 offer everything with break preselected, 2, 5 and 6 offer nothing and
        // select WAIT_FOR_UTC_WEEK, 4 and 7 offer daily and weekly rest with daily preselected,
        // and 8 offers only weekly rest; any other value throws IllegalStateException, which
        // includes every value this mapping lacks.
        switch (priorityTable.getMaximalPriorityForMinimalDriveTime()) {
            case 1:
            case 3:
                isBreakAvailable = true;
                isDailyRestAvailable = true;
                isWeeklyRestAvailable = true;
                defaultSelectedRestType = DDSActivityType.BREAK;
                break;
            case 2:
            case 5:
            case 6:
                isBreakAvailable = false;
                isDailyRestAvailable = false;
                isWeeklyRestAvailable = false;
                defaultSelectedRestType = DDSActivityType.WAIT_FOR_UTC_WEEK;
                break;
            case 4:
            case 7:
                isBreakAvailable = false;
                isDailyRestAvailable = true;
                isWeeklyRestAvailable = true;
                defaultSelectedRestType = DDSActivityType.DAILY_REST;
                break;
            case 8:
                isBreakAvailable = false;
                isDailyRestAvailable = false;
                isWeeklyRestAvailable = true;
                defaultSelectedRestType = DDSActivityType.WEEKLY_REST;
                break;
            default:
                throw new IllegalStateException();
        }

        BreakRestData breakRestData = new BreakRestData();
        breakRestData.defaultSelectedRestType = defaultSelectedRestType;
        breakRestData.isBreakAvailable = isBreakAvailable;
        breakRestData.isDailyRestAvailable = isDailyRestAvailable;
        breakRestData.isWeeklyRestAvailable = isWeeklyRestAvailable;
        return breakRestData;

    }

}
