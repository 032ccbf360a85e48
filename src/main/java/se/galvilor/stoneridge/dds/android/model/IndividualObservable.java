/*
 * Holds at most one observer and a changed flag for the object that extends it. registerObserver
 * refuses a second observer with IllegalStateException, unregisterObserver clears the slot only
 * when given that same instance, and setChanged sets the flag that hasChanged reports.
 */
package se.galvilor.stoneridge.dds.android.model;

/**
 * This class makes it possible to observe changes to a specific object.
 */
public class IndividualObservable<T extends IndividualObservable<T>> implements IObservable<T> {
   private boolean mChanged = false;
   private IObserver<? extends IObservable<?>> mObserver;

   public void registerObserver(final IObserver<T> observer) {
      if (mObserver != null) {
         throw new IllegalStateException("Observable object already has an observer.");
      }

      mObserver = observer;
   }

   public void unregisterObserver(final IObserver<T> observer) {
      if (mObserver == observer) {
         mObserver = null;
      }
   }

   public void unregisterAllObservers() {
      mObserver = null;
   }

   public void notifyObservers() {

   }

   public void setChanged() {
      mChanged = true;
   }

   public boolean hasChanged() {
      return mChanged;
   }
}
