/*
 * Static helpers for clamping, minima, minute and millisecond conversion, and finding the next UTC
 * week start.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Minute and millisecond helpers for the calculation states.
 */
public final class Utility {

   private static final long MILLS_PER_MINUTE = 60000L;
   private static final long MILLS_PER_WEEK = 7L * 24L * 60L * MILLS_PER_MINUTE;

   private Utility() {}

   public static int nonNegative(int value) {
      return Math.max(0, value);
   }

   public static int min(int first, int... rest) {
      int result = first;
      for (int value : rest) {
         result = Math.min(result, value);
      }
      return result;
   }

   public static long minutesToMills(int minutes) {
      // The long constant makes the product long, so large minute counts do not overflow int.
      return minutes * MILLS_PER_MINUTE;
   }

   public static int millsToMinutes(long mills) {
      // Truncates toward zero: 119999 ms gives 1.
      return (int) (mills / MILLS_PER_MINUTE);
   }

   /**
    * Rounds to the nearest minute and returns minutes, not mills: 90000 ms gives 2.
    */
   public static long roundMillsToMinutes(long mills) {
      return Math.round(mills / (double) MILLS_PER_MINUTE);
   }

   /**
    * The first Monday 00:00 of the tachograph's (UTC) week strictly after currentTimeMills. The
    * cached value is returned while it is still ahead and within a week.
    */
   public static long getNextMondayTimeMills(Calendar calendar, long currentTimeMills, long cachedNextMondayMills) {
      // Long.MIN_VALUE marks that no value is cached.
      if (cachedNextMondayMills != Long.MIN_VALUE && currentTimeMills < cachedNextMondayMills
            && cachedNextMondayMills <= currentTimeMills + MILLS_PER_WEEK) {
         return cachedNextMondayMills;
      }

      // Changes the caller's Calendar, its time zone included.
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(currentTimeMills);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      // Calendar.MONDAY is 2 and SUNDAY is 1, so a Wednesday (4) gives (2 - 4 + 7) % 7 = 5 days. A
      // Monday gives 0, which is replaced by 7, so the result lies strictly after the current
      // time.
      int daysToMonday = (Calendar.MONDAY - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
      calendar.add(Calendar.DAY_OF_MONTH, daysToMonday == 0 ? 7 : daysToMonday);
      return calendar.getTimeInMillis();
   }
}
