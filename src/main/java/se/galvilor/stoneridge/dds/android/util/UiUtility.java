/*
 * Formats a Date as a clock time and a minute count as an hours:minutes string, writing into a
 * builder that the caller supplies.
 */
package se.galvilor.stoneridge.dds.android.util;

import android.text.format.DateFormat;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.Constants;

public final class UiUtility {

    private static final String FORMAT = "kk:mm";


    public static final String EMPTY_STRING = "";
    public static final String EMPTY_TIME = "--:--";

    private UiUtility() {}


    @Deprecated
    public static CharSequence formatAsClockTimeString(Date clockTime) {
        return DateFormat.format(FORMAT, clockTime);
    }

    public static String formatAsDurationString(StringBuilder sb, int duration) {
        int hours = duration / Constants.MINUTES_IN_HOUR;
        int minutes = duration - (hours * Constants.MINUTES_IN_HOUR);

        // Clearing the builder lets the caller reuse one builder across calls.
        sb.setLength(0);

        // If MINUTES_IN_HOUR is 60, a duration of 135 gives hours 2 and minutes 15, which is
        // "02:15". From 6000 minutes upward the result is always ">99:59".
        if (hours > 99) {

            sb.append(">99:59");

        } else {

            sb.append(hours < 10? "0" : "");
            sb.append(hours);
            sb.append(":");
            sb.append(minutes < 10? "0" : "");
            sb.append(minutes);

        }

        return sb.toString();
    }

}
