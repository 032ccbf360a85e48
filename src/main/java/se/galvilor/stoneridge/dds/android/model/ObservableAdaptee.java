/*
 * Keeps a list of observers and a change set built up from flags, and hands that set to every
 * observer when notified. Callers first mark changes with setChanged and then call
 * notifyObservers. Every method is synchronized on this instance, so observer update callbacks run
 * while its lock is held.
 */
package se.galvilor.stoneridge.dds.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of IObservable, making it possible for a concrete object to be observed.
 *
 * @param <T>
 *       the type of the object being observed.
 */
public class ObservableAdaptee<T extends IObservable<T>> implements IObservable<T> {
   private final List<IObserver<T>> mObservers;
   private boolean mChanged;
   private int mChangeSet;

   public ObservableAdaptee() {
      mChanged = false;
      mChangeSet = 0;
      mObservers = new ArrayList<>();
   }

   @Override
   public synchronized void registerObserver(final IObserver<T> observer) throws NullPointerException {
      if (observer == null) {
         throw new NullPointerException();
      }

      // Registering the same observer twice keeps a single entry, so it is updated once per
      // notification.
      if (!mObservers.contains(observer)) {
         mObservers.add(observer);
      }
   }

   @Override
   public synchronized void unregisterObserver(final IObserver<T> observer) {
      mObservers.remove(observer);
   }

   @Override
   public synchronized void unregisterAllObservers() {
      mObservers.clear();
   }

   protected synchronized void clearChanged() {
      mChanged = false;
      mChangeSet = IObserver.EMPTY_CHANGE_SET;
   }

   public synchronized void setChanged(final int changeSet) {
      mChanged = true;
      // Flags build up until the next notification, so setChanged(1) followed by setChanged(4)
      // leaves a change set of 5.
      mChangeSet |= changeSet;
   }

   public synchronized boolean hasChanged() {
      return mChanged;
   }

   @Override
   public synchronized void notifyObservers() {
      notifyObservers(null);
   }

   public synchronized void notifyObservers(T object) {
      if (mChanged) {
         for (IObserver<T> observer : mObservers) {
            observer.update(object, mChangeSet);
         }

         // Clearing after delivery makes a second notifyObservers with no new setChanged do
         // nothing.
         clearChanged();
      }
   }
}
