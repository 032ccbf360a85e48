/*
 * Maps a scenario key to a raw CSV resource and opens it. Any other key throws
 * IllegalArgumentException, and the caller must close the returned stream.
 */
package se.galvilor.stoneridge.dds.android;

import android.content.res.Resources;

import java.io.InputStream;

public final class DemoScriptUtils {

    public static final String DEMO_SCRIPT_STANDARD_DAY = "std_day";
    public static final String DEMO_SCRIPT_FERRY_MODE = "ferry";

    private DemoScriptUtils() { }

    public static InputStream openDemoFileStream(Resources resources, String demoScriptType) {
        int resourceId;
        // The switch on a String throws NullPointerException when demoScriptType is null.
        switch (demoScriptType) {
            case DEMO_SCRIPT_STANDARD_DAY:
                resourceId = R.raw.s1_standard_day;
                break;
            case DEMO_SCRIPT_FERRY_MODE:
                resourceId = R.raw.s3_ferry_mode;
                break;
            default:
                throw new IllegalArgumentException("Unknown demo script.");
        }
        return resources.openRawResource(resourceId);
    }
}
