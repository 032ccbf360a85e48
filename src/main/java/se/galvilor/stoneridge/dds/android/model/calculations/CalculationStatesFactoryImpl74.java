/*
 * Maps each state request to a concrete state class and returns a new instance on every successful
 * call, so no state object is shared between calls. The 74-suffixed classes are used for the
 * priority table, the break-and-rest options and the unknown-rest schedule. The two ferry schedule
 * states and all nine Wtd states throw IllegalStateException, so a run using this factory must
 * never request them. CalculationStatesFactoryImpl75 extends this class and overrides those eleven
 * methods with real states.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import se.galvilor.stoneridge.dds.android.model.calculations.states.BreakAndRestOptionsCalculationState74;
import se.galvilor.stoneridge.dds.android.model.calculations.states.DailyDriveTimeRemainingCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.MoveToNextCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.PriorityTableCalculationState74;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSBreakActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSDailyRestActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSDriveActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSUnknownActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSUnknownRestActivityCalculationState74;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSUnknownWorkActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSWaitForUTCWeekActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSWeeklyRestActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.SessionDriveTimeRemainingCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.UpdateExtendedDaysAndReducedRestsCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.WeeklyDriveTimeRemainingCalculationState;

/**
 * The class is not final. CalculationStatesFactoryImpl75 extends it and keeps every method it does
 * not override, so a change here also reaches that factory unless the method is overridden there.
 */
public class CalculationStatesFactoryImpl74 implements CalculationStatesFactory {
   public CalculationStatesFactoryImpl74() {
   }

   @Override
   public CalculationState createPriorityTableCalculationState() {
      // CalculationStatesFactoryImpl75 overrides this and returns PriorityTableCalculationState75
      // instead.
      return new PriorityTableCalculationState74();
   }

   @Override
   public CalculationState createSessionDriveTimeRemainingCalculationState() {
      // CalculationStatesFactoryImpl75 inherits this unchanged. The same holds for the daily and
      // weekly drive-time, extended-days, unknown, break, drive, unknown-work, daily-rest and
      // wait-for-UTC-week states below.
      return new SessionDriveTimeRemainingCalculationState();
   }

   @Override
   public CalculationState createDailyDriveTimeRemainingCalculationState() {
      return new DailyDriveTimeRemainingCalculationState();
   }

   @Override
   public CalculationState createWeeklyDriveTimeRemainingCalculationState() {
      return new WeeklyDriveTimeRemainingCalculationState();
   }

   @Override
   public CalculationState createBreakAndRestOptionsCalculationState() {
      return new BreakAndRestOptionsCalculationState74();
   }

   @Override
   public CalculationState createUpdateExtendedDaysAndReducedRestsCalculationState() {
      return new UpdateExtendedDaysAndReducedRestsCalculationState();
   }

   @Override
   public CalculationState createUnknownRestActivityScheduleCalculationSate() {
      // Returns the 74 variant. CalculationStatesFactoryImpl75 replaces it, as it also replaces
      // the break-and-rest options state.
      return new ScheduleDDSUnknownRestActivityCalculationState74();
   }

   @Override
   public CalculationState createUnknownActivityScheduleCalculationSate() {
      return new ScheduleDDSUnknownActivityCalculationState();
   }

   @Override
   public CalculationState createBreakActivityScheduleCalculationState() {
      return new ScheduleDDSBreakActivityCalculationState();
   }

   @Override
   public CalculationState createDriveActivityScheduleCalculationState() {
      return new ScheduleDDSDriveActivityCalculationState();
   }

   @Override
   public CalculationState createUnknownWorkActivityScheduleCalculationState() {
      return new ScheduleDDSUnknownWorkActivityCalculationState();
   }

   @Override
   public CalculationState createDailyRestActivityScheduleCalculationState() {
      return new ScheduleDDSDailyRestActivityCalculationState();
   }

   @Override
   public CalculationState createWeeklyRestActivityScheduleCalculationState() {
      // CalculationStatesFactoryImpl75 overrides this but returns the same
      // ScheduleDDSWeeklyRestActivityCalculationState type, so both factories create the same
      // weekly rest state.
      return new ScheduleDDSWeeklyRestActivityCalculationState();
   }

   @Override
   public CalculationState createWaitForUTCWeekActivityScheduleCalculationState() {
      return new ScheduleDDSWaitForUTCWeekActivityCalculationState();
   }

   @Override
   public CalculationState createFerryRestActivityScheduleCalculationState() {
      // The ferry rest and ferry interruption states are not available from this factory.
      // Requesting either one throws IllegalStateException with no message.
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createFerryInterruptionActivityScheduleCalculationState() {
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWorkOverviewCalculationState() {
      // The work overview and ferry data update steps both get a MoveToNextCalculationState here.
      // CalculationStatesFactoryImpl75 gives each its own state instead.
      return new MoveToNextCalculationState();
   }

   @Override
   public CalculationState createUpdateFerryDataCalculationState() {
      return new MoveToNextCalculationState();
   }

   @Override
   public CalculationState createWtdDailyRestActivityScheduleCalculationState() {
      // Every Wtd method from here down throws IllegalStateException, so this factory cannot
      // create any WTD schedule state. CalculationStatesFactoryImpl75 overrides all nine.
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWtdWeeklyRestActivityScheduleCalculationState() {
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWtdWaitForUTCWeekActivityScheduleCalculationState() {
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWtdBreakActivityScheduleCalculationState() {
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWtdWorkActivityScheduleCalculationState() {
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWtdUnknownRestActivityScheduleCalculationSate() {
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWtdFerryRestActivityScheduleCalculationState() {
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWtdFerryInterruptionActivityScheduleCalculationState() {
      throw new IllegalStateException();
   }

   @Override
   public CalculationState createWtdUnknownActivityScheduleCalculationSate() {
      throw new IllegalStateException();
   }
}
