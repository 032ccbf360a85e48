/*
 * Drives a chain of calculation states over one shared CalculationContextImpl and copies the
 * results into the DomainModel. calculate resets the context, loads the RDI values, links the
 * factory's states in a fixed order and steps through them until the terminal state. Under 7.5
 * with WTD on, it then runs a second chain that starts from the WTD schedule state. Results are
 * published as new DDSActivity copies, and the copies from the previous run are disposed just
 * before.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.galvilor.stoneridge.dds.android.model.CalculatorCannotBeUsedException;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSCalculator;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.model.calculations.states.SequentialCalculationState;

/**
 * Runs one factory's states (7.4 or 7.5 rules) from the priority table to the end of the DDS
 * schedule, then the WTD schedule under 7.5 with WTD on, and publishes both schedules and the
 * current and next activity into the domain model.
 */
public final class DDSCalculatorImpl implements DDSCalculator {

   private final CalculationStatesFactory factory;
   private final DomainModel domainModel;
   private final CalculationContextImpl context;
   /**
    * Set by the factory's concrete class; canBeUsed accepts only RDI values whose tachograph
    * version matches it.
    */
   private final boolean is75;

   /**
    * Copies published into the model, so the pooled activities can be reused by the next run.
    */
   private final List<DDSActivity> publishedActivities = new ArrayList<>();

   public DDSCalculatorImpl(CalculationStatesFactory factory, DomainModel domainModel, Context androidContext) {
      if (factory == null) {
         throw new IllegalArgumentException("factory cannot be null");
      }
      this.factory = factory;
      this.domainModel = domainModel;
      this.context = new CalculationContextImpl(domainModel, androidContext, factory);
      this.is75 = factory instanceof CalculationStatesFactoryImpl75;
   }

   @Override
   public boolean canBeUsed(RDIValues rdiValues) {
      return rdiValues != null && rdiValues.isTacho75() == is75;
   }

   @Override
   public void calculate(RDIValues rdiValues) throws CalculatorCannotBeUsedException {
      if (!canBeUsed(rdiValues)) {
         throw new CalculatorCannotBeUsedException();
      }

      // WTD counts only under 7.5 rules; under 7.4 the model always gets false, even when the RDI
      // values report WTD on.
      final boolean wtdEnabled = is75 && rdiValues.isWTDEnabled();
      // Clearing the context first keeps state from an earlier calculate out of this run.
      context.reset();
      context.getRdiValues().copyFrom(rdiValues);
      domainModel.setTachographVersion75(is75);
      domainModel.setWtdEnabled(wtdEnabled);
      // Ferry mode is forced off under 7.4; under 7.5 this method leaves the model's value as it
      // is.
      if (!is75) {
         domainModel.setFerryMode(false);
      }

      // The states run in this order: the priority table first and the schedule state last.
      final CalculationState[] chain = {
            factory.createPriorityTableCalculationState(),
            factory.createSessionDriveTimeRemainingCalculationState(),
            factory.createDailyDriveTimeRemainingCalculationState(),
            factory.createWeeklyDriveTimeRemainingCalculationState(),
            factory.createBreakAndRestOptionsCalculationState(),
            factory.createUpdateExtendedDaysAndReducedRestsCalculationState(),
            factory.createWorkOverviewCalculationState(),
            factory.createUpdateFerryDataCalculationState(),
            factory.createUnknownActivityScheduleCalculationSate()
      };
      // Each state except the last is cast to SequentialCalculationState and pointed at its
      // successor, so a factory state of another type would throw ClassCastException here. The
      // last state is left unlinked.
      for (int i = 0; i < chain.length - 1; i++) {
         ((SequentialCalculationState) chain[i]).setNextCalculationState(chain[i + 1]);
      }
      run(chain[0]);

      final List<DDSActivity> ddsActivities = context.getDdsSchedule().getActivities();
      // The DDS schedule must hold at least two activities. The first is copied into the model's
      // current activity and the second into its next activity, reusing the model's existing
      // objects.
      DDSActivity.copy(ddsActivities.get(0), domainModel.getCurrentDDSActivity());
      DDSActivity.copy(ddsActivities.get(1), domainModel.getNextDDSActivity());

      // Stays empty when WTD is off, so the model's WTD schedule is set to an empty list.
      List<DDSActivity> wtdActivities = new ArrayList<>();
      if (wtdEnabled) {
         // Reloads the input, so the WTD chain starts from the same RDI values as the DDS chain
         // whatever the first run did to the context's copy. It then restarts from the model's
         // current DDS time.
         context.getRdiValues().copyFrom(rdiValues);
         context.setCurrentTime(domainModel.getCurrentDDSTime().getTime());
         run(factory.createWtdUnknownActivityScheduleCalculationSate());
         wtdActivities = context.getWtdSchedule().getActivities();
      }

      // The previous copies are disposed only here, after both chains have finished, so a run that
      // throws earlier leaves the published schedules in place.
      for (DDSActivity activity : publishedActivities) {
         activity.dispose();
      }
      publishedActivities.clear();
      domainModel.setDDSActivitySchedule(publish(ddsActivities));
      domainModel.setWTDActivitySchedule(publish(wtdActivities));
   }

   private void run(CalculationState firstState) {
      context.setState(firstState);
      // Each state's calculate must move the context to another state; a state that leaves itself
      // current makes this loop run forever.
      while (context.getState() != CalculationState.TerminalState) {
         context.getState().calculate(context);
      }
   }

   private List<DDSActivity> publish(List<DDSActivity> activities) {
      final List<DDSActivity> copies = new ArrayList<>(activities.size());
      for (DDSActivity activity : activities) {
         // Each copy is a new object, so later runs can reuse the context's activities without
         // changing what the model holds.
         DDSActivity copy = new DDSActivity(domainModel);
         DDSActivity.copy(activity, copy);
         copies.add(copy);
      }
      publishedActivities.addAll(copies);
      return copies;
   }
}
