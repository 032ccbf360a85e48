/*
 * Computes signed whole-minute spans between two Dates, clamping instead of overflowing.
 */
package se.galvilor.stoneridge.dds.android.util;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.Constants;

public final class DDSTimeUtil {

    private DDSTimeUtil() {}

    /**
     * Whole minutes from {@code from} to {@code to}, saturated to the int range, so a span of
     * Long.MIN_VALUE..Long.MAX_VALUE does not overflow.
     */
    public static int diffMinutes(Date from, Date to) {
        long fromMills = from.getTime();
        long toMills = to.getTime();
        long diffMills = toMills - fromMills;
        // The subtraction overflowed when the operands differ in sign and the result's sign is not
        // the minuend's.
        if (((toMills ^ fromMills) & (toMills ^ diffMills)) < 0) {
            return toMills > fromMills ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }
        // Integer division truncates toward zero: -90000 ms gives -1 minute.
        long diffMinutes = diffMills / Constants.MILLS_IN_ONE_MINUTE;
        // Spans that fit in a long but not in an int are clamped to the int limits.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, diffMinutes));
    }
}
