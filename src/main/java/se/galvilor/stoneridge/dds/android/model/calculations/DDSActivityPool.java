/*
 * Hands out a fixed set of DDSActivity objects created up front, in array order. acquireActivity
 * throws once all of them are in use, until releaseAll makes them available again.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DomainModel;

public final class DDSActivityPool {

   private int mActivitiesUsed;
   private final DDSActivity[] mActivities;

   public DDSActivityPool(DomainModel domainModel, int poolSize) {
      mActivitiesUsed = 0;

      mActivities = new DDSActivity[poolSize];

      for (int i = 0; i < mActivities.length; i++) {
         mActivities[i] = new DDSActivity(domainModel);
      }
   }

   /**
    * Resets only the counter, so the same objects are handed out again with whatever values they
    * last held.
    */
   public void releaseAll() {
      mActivitiesUsed = 0;
   }

   public DDSActivity acquireActivity() {
      // Pool exhausted: every preallocated activity is already in use
      if (mActivitiesUsed >= mActivities.length) {
         throw new IllegalStateException();
      }

      return mActivities[mActivitiesUsed++];
   }


}
