/*
 * Creates each state a calculation run can step through, with one method per state, so a run
 * obtains its states without naming concrete classes. CalculationContext exposes a factory of this
 * type. CalculationStatesFactoryImpl74 and CalculationStatesFactoryImpl75 decide which concrete
 * classes are returned.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

public interface CalculationStatesFactory {
   CalculationState createPriorityTableCalculationState();

   CalculationState createSessionDriveTimeRemainingCalculationState();

   CalculationState createDailyDriveTimeRemainingCalculationState();

   CalculationState createWeeklyDriveTimeRemainingCalculationState();

   CalculationState createBreakAndRestOptionsCalculationState();

   CalculationState createUpdateExtendedDaysAndReducedRestsCalculationState();

   CalculationState createUnknownRestActivityScheduleCalculationSate();

   CalculationState createUnknownActivityScheduleCalculationSate();

   CalculationState createBreakActivityScheduleCalculationState();

   CalculationState createDriveActivityScheduleCalculationState();

   CalculationState createUnknownWorkActivityScheduleCalculationState();

   CalculationState createDailyRestActivityScheduleCalculationState();

   CalculationState createWeeklyRestActivityScheduleCalculationState();

   CalculationState createWaitForUTCWeekActivityScheduleCalculationState();

   /**
    * CalculationStatesFactoryImpl74 throws IllegalStateException from this method and from the
    * ferry interruption method; CalculationStatesFactoryImpl75 supplies both.
    */
   CalculationState createFerryRestActivityScheduleCalculationState();

   CalculationState createFerryInterruptionActivityScheduleCalculationState();

   CalculationState createWorkOverviewCalculationState();

   CalculationState createUpdateFerryDataCalculationState();

   /**
    * The Wtd-prefixed methods form a second set of schedule states next to the DDS ones above.
    * CalculationStatesFactoryImpl74 throws IllegalStateException from every one of them, and
    * CalculationStatesFactoryImpl75 supplies all of them.
    */
   CalculationState createWtdWaitForUTCWeekActivityScheduleCalculationState();

   CalculationState createWtdBreakActivityScheduleCalculationState();

   CalculationState createWtdWorkActivityScheduleCalculationState();

   CalculationState createWtdUnknownRestActivityScheduleCalculationSate();

   CalculationState createWtdUnknownActivityScheduleCalculationSate();

   CalculationState createWtdFerryRestActivityScheduleCalculationState();

   CalculationState createWtdFerryInterruptionActivityScheduleCalculationState();

   CalculationState createWtdDailyRestActivityScheduleCalculationState();

   CalculationState createWtdWeeklyRestActivityScheduleCalculationState();
}
