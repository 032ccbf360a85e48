/*
 * Declares the shared state that calculation states read and change: the activity pool, the DDS
 * and WTD schedules, the priority table, a settable current time, the running state, and a keyed
 * store for extra values. It also exposes the domain model, RDI values, states factory and Android
 * context.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import android.content.Context;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;

public interface CalculationContext {

   DDSActivityPool getActivitiesPool();

   RDIValues getRdiValues();

   CalculationStatesFactory getCalculationStatesFactory();

   DomainModel getDomainModel();

   void setState(CalculationState nextState);

   CalculationState getState();

   PriorityTable getPriorityTable();

   Date getCurrentTime();

   void setCurrentTime(long currentTimeMills);

   long getNextMondayTimeMills();

   Schedule getDdsSchedule();

   Schedule getWtdSchedule();

   Context getAndroidContext();

   <T> void putCustomValue(Object key, final T value) throws IllegalArgumentException;

   <T> T getCustomValue(Object key);

   void removeCustomValue(Object key);
}
