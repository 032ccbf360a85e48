/*
 * Builds on CalculationStatesFactoryImpl74. It replaces the priority table, break-and-rest options
 * and unknown-rest states with their 75 variants, and gives the work overview and ferry data steps
 * their own states. It also supplies the two DDS ferry states and all nine Wtd states that the
 * parent refuses, so none of its create methods ends in the parent's IllegalStateException. Every
 * other state comes from the parent unchanged, and each call returns a new instance.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import se.galvilor.stoneridge.dds.android.model.calculations.states.BreakAndRestOptionsCalculationState75;
import se.galvilor.stoneridge.dds.android.model.calculations.states.PriorityTableCalculationState75;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSFerryInterruptionActivityCalculationState75;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSFerryRestActivityCalculationState75;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSUnknownRestActivityCalculationState75;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleDDSWeeklyRestActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDBreakActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDDailyRestActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDFerryInterruptionActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDFerryRestActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDUnknownActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDUnknownRestCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDWaitForUTCWeekActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDWeeklyRestActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.ScheduleWTDWorkActivityCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.UpdateFerryDataCalculationState;
import se.galvilor.stoneridge.dds.android.model.calculations.states.WorkOverviewCalculationState75;

/**
 * Inherits from the parent, without change, the session, daily and weekly drive-time,
 * extended-days, unknown, break, drive, unknown-work, daily-rest and wait-for-UTC-week states.
 */
public class CalculationStatesFactoryImpl75 extends CalculationStatesFactoryImpl74 {
   public CalculationStatesFactoryImpl75() {
   }


   @Override
   public CalculationState createPriorityTableCalculationState() {
      return new PriorityTableCalculationState75();
   }

   @Override
   public CalculationState createBreakAndRestOptionsCalculationState() {
      return new BreakAndRestOptionsCalculationState75();
   }

   @Override
   public CalculationState createUnknownRestActivityScheduleCalculationSate() {
      return new ScheduleDDSUnknownRestActivityCalculationState75();
   }

   @Override
   public CalculationState createWorkOverviewCalculationState() {
      // Replaces the parent's MoveToNextCalculationState for the work overview step.
      return new WorkOverviewCalculationState75();
   }

   @Override
   public CalculationState createFerryRestActivityScheduleCalculationState() {
      // Overrides a parent method that throws IllegalStateException, so ferry rest schedule
      // requests work with this factory. The ferry interruption state below follows the same
      // pattern.
      return new ScheduleDDSFerryRestActivityCalculationState75();
   }

   @Override
   public CalculationState createFerryInterruptionActivityScheduleCalculationState() {
      return new ScheduleDDSFerryInterruptionActivityCalculationState75();
   }

   @Override
   public CalculationState createWtdWaitForUTCWeekActivityScheduleCalculationState() {
      // Each Wtd method in this class overrides a parent method that throws IllegalStateException.
      // WTD schedule states are therefore available from this factory and not from
      // CalculationStatesFactoryImpl74.
      return new ScheduleWTDWaitForUTCWeekActivityCalculationState();
   }

   @Override
   public CalculationState createWtdBreakActivityScheduleCalculationState() {
      return new ScheduleWTDBreakActivityCalculationState();
   }

   @Override
   public CalculationState createWtdWorkActivityScheduleCalculationState() {
      return new ScheduleWTDWorkActivityCalculationState();
   }

   @Override
   public CalculationState createWtdUnknownRestActivityScheduleCalculationSate() {
      return new ScheduleWTDUnknownRestCalculationState();
   }

   @Override
   public CalculationState createWtdUnknownActivityScheduleCalculationSate() {
      return new ScheduleWTDUnknownActivityCalculationState();
   }

   @Override
   public CalculationState createUpdateFerryDataCalculationState() {
      // The ferry data update step gets its own state here instead of the parent's
      // MoveToNextCalculationState.
      return new UpdateFerryDataCalculationState();
   }

   @Override
   public CalculationState createWtdFerryRestActivityScheduleCalculationState() {
      return new ScheduleWTDFerryRestActivityCalculationState();
   }

   @Override
   public CalculationState createWtdFerryInterruptionActivityScheduleCalculationState() {
      return new ScheduleWTDFerryInterruptionActivityCalculationState();
   }

   @Override
   public CalculationState createWtdDailyRestActivityScheduleCalculationState() {
      return new ScheduleWTDDailyRestActivityCalculationState();
   }

   @Override
   public CalculationState createWtdWeeklyRestActivityScheduleCalculationState() {
      return new ScheduleWTDWeeklyRestActivityCalculationState();
   }

   @Override
   public CalculationState createWeeklyRestActivityScheduleCalculationState() {
      // Returns the same ScheduleDDSWeeklyRestActivityCalculationState type as the parent method,
      // so this override does not change which weekly rest state is created.
      return new ScheduleDDSWeeklyRestActivityCalculationState();
   }
}
