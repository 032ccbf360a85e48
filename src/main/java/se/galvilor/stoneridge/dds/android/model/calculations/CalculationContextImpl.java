/*
 * Holds the state shared by one calculation run, with each mutable part created once and then
 * reused. The constructor rejects a null domain model, Android context or states factory with
 * IllegalArgumentException. Calculation states read and change this object through its getters,
 * switch the running state with setState, and pass extra values to one another through the
 * custom-value map. reset prepares the object for another run.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;

public class CalculationContextImpl implements CalculationContext {

   private final Calendar calendar = Calendar.getInstance();

   /**
    * A single Date serves for the object's whole lifetime. getCurrentTime returns this same
    * object, so a later setCurrentTime changes the value that earlier callers already hold.
    */
   private final Date currentTime = new Date();
   private final PriorityTable priorityTable = new PriorityTable();
   private final Map<Object, Object> customValues = new HashMap<>();
   private final RDIValues rdiValues = new RDIValues();

   private final DDSActivityPool activitiesPool;
   private final Schedule ddsSchedule;
   private final Schedule wtdSchedule;
   private final DomainModel domainModel;
   private final CalculationStatesFactory calculationStatesFactory;
   private final Context androidContext;

   private CalculationState state;

   /**
    * Starts at Long.MIN_VALUE. On each call it is passed, together with the shared calendar, to
    * Utility.getNextMondayTimeMills, and that call's result is stored back here.
    */
   private long cachedNextMonday = Long.MIN_VALUE;

   public CalculationContextImpl(DomainModel domainModel, Context androidContext,
      final CalculationStatesFactory calculationStatesFactory) {

      if (domainModel == null) {
         throw new IllegalArgumentException("domainModel cannot be null");
      }

      if (androidContext == null) {
         throw new IllegalArgumentException("androidContext cannot be null");
      }

      if (calculationStatesFactory == null) {
         throw new IllegalArgumentException("calculationStatesFactory cannot be null");
      }

      this.androidContext = androidContext;
      // The pool holds 20 activities, so acquiring a 21st before the next reset throws
      // IllegalStateException.
      this.activitiesPool = new DDSActivityPool(domainModel, 20);
      this.ddsSchedule = new Schedule();
      this.wtdSchedule = new Schedule();
      this.domainModel = domainModel;
      this.calculationStatesFactory = calculationStatesFactory;
   }

   /**
    * Resets only the time, the pool and the schedules. The running state, priority table, RDI
    * values and custom values keep their contents.
    */
   public void reset() {
      setCurrentTime(domainModel.getCurrentDDSTime().getTime());
      activitiesPool.releaseAll();
      ddsSchedule.clear();
      wtdSchedule.clear();
   }

   @Override
   public DDSActivityPool getActivitiesPool() {
      return activitiesPool;
   }

   @Override
   public RDIValues getRdiValues() {
      return rdiValues;
   }

   @Override
   public CalculationStatesFactory getCalculationStatesFactory() {
      return calculationStatesFactory;
   }

   @Override
   public DomainModel getDomainModel() {
      return domainModel;
   }

   @Override
   public void setState(final CalculationState nextState) {
      state = nextState;
   }

   @Override
   public CalculationState getState() {
      return state;
   }

   @Override
   public PriorityTable getPriorityTable() {
      return priorityTable;
   }

   @Override
   public Date getCurrentTime() {
      return currentTime;
   }

   @Override
   public void setCurrentTime(long currentTimeMills) {
      currentTime.setTime(currentTimeMills);
   }

   @Override
   public long getNextMondayTimeMills() {
      final long currentTimeMills = getCurrentTime().getTime();
      cachedNextMonday = Utility.getNextMondayTimeMills(calendar, currentTimeMills, cachedNextMonday);
      return cachedNextMonday;
   }

   @Override
   public Schedule getDdsSchedule() {
      return ddsSchedule;
   }

   @Override
   public Schedule getWtdSchedule() {
      return wtdSchedule;
   }

   @Override
   public Context getAndroidContext() {
      return androidContext;
   }

   @Override
   public <T> void putCustomValue(Object key, final T value) throws IllegalArgumentException {
      // Uses containsKey rather than a null check, so a key stored with a null value still counts
      // as used and must be removed before it can be put again.
      if (customValues.containsKey(key)) {
         throw new IllegalArgumentException("Key is already in use");
      }

      customValues.put(key, value);
   }

   @Override
   public <T> T getCustomValue(Object key) {
      // The cast is unchecked. A missing key and a key stored with null both return null, and
      // asking for the wrong type fails with ClassCastException where the caller assigns the
      // result.
      return customValues.containsKey(key) ? (T) customValues.get(key) : null;
   }

   @Override
   public void removeCustomValue(Object key) {
      customValues.remove(key);
   }
}
