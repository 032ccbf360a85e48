package se.galvilor.stoneridge.dds.android.model;

/**
 * Implementers of this interface can observe changes to another object.  To observe another object, this object should
 * be registered to the other objects using {@link IObservable#registerObserver(IObserver)}.
 *
 * @param <T> the type of the object being observed.
 */
public interface IObserver<T extends IObservable<T>> {
   /**
    * FULL_CHANGE_SET is -1, which has all bits set, so changeSetContainsFlags returns true for it
    * with any flags.
    */
   int FULL_CHANGE_SET = -1;
   int EMPTY_CHANGE_SET = 0;

   /**
    * This is called to notify the observing object that changes have occurred on the observed object.
    *
    * @param object
    *       the object being observed.
    * @param changeSet
    *       the set of changes that have occurred to the object, encoded as Integers.  Use
    *       {@link se.galvilor.stoneridge.dds.android.model.IObserver.ObserverUtility#changeSetContainsFlags(int, int)}
    *       to determine exactly which changes have been made.
    */
   void update(T object, int changeSet);


   final class ObserverUtility {
      private ObserverUtility() {}


      /**
       * True only when every bit of changeFlags is also set in changeSet. With changeSet 0b0110,
       * flags 0b0010 give true and flags 0b0011 give false. Flags of 0 always give true.
       */
      public static boolean changeSetContainsFlags(int changeSet, int changeFlags) {
         return (changeSet & changeFlags) == changeFlags;
      }
   }
}
