/*
 * An append-only ordered list of activities; clear empties it for reuse.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import java.util.ArrayList;
import java.util.List;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;

/**
 * The activities of one projection, in order; each starts where the previous one ends.
 */
public final class Schedule {

   private final List<DDSActivity> activities = new ArrayList<>();

   public void addNextActivity(DDSActivity activity) {
      if (activity == null) {
         throw new IllegalArgumentException("activity cannot be null");
      }
      activities.add(activity);
   }

   public boolean isEmpty() {
      return activities.isEmpty();
   }

   public int getActivitiesCount() {
      return activities.size();
   }

   /**
    * @return the minutes covered by all activities.
    */
   public int getTotalScheduleDuration() {
      // Adds up each activity's duration; an empty schedule gives 0.
      int total = 0;
      for (DDSActivity activity : activities) {
         total += activity.getDuration();
      }
      return total;
   }

   public void clear() {
      activities.clear();
   }

   public List<DDSActivity> getActivities() {
      // Each call returns a new list, so adding to it or removing from it leaves the schedule
      // unchanged, although the activities themselves are shared.
      return new ArrayList<>(activities);
   }
}
