package se.galvilor.stoneridge.protocols;

/**
 * Holds values shared across this package. LOG_TAG is meant for android.util.Log calls.
 */
public class Constants {

    /** Log tag to use with android logging system. */
    public static final String LOG_TAG = "sr_protocols";
}
