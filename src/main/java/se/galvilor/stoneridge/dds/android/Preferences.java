package se.galvilor.stoneridge.dds.android;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import se.galvilor.stoneridge.dds.android.model.DDSActivityType;

/**
 * Wrapper class for dealing with preferences.
 */
public final class Preferences {

    /**
     * Used as the Log.isLoggable tag, which older Android versions reject above 23 characters.
     */
    private static final String LOG_TAG = "Preferences";

    /**
     * Static members only; not instantiable.
     */
    private Preferences() {
        // Empty.
    }

    /**
     * Preference values for {@link Preferences#PREF_DATA_SOURCE}.
     */
    public static final String DATA_SOURCE_DORIS_DONGLE_BT = "DATA_SOURCE_DORIS_DONGLE_BT";
    /**
     * These strings are what gets persisted. Renaming one makes saved selections unknown, and
     * PreferencesWatcher throws for unknown values.
     */
    public static final String DATA_SOURCE_SIMULATOR_BT = "DATA_SOURCE_SIMULATOR_BT";
    public static final String DATA_SOURCE_DEMO = "DATA_SOURCE_DEMO";
    public static final String PREF_DATA_SOURCE = "PREF_DATA_SOURCE";

    /**
     * Preference for which demo scenario is chosen.
     * Default: "std_day".
     */
    public static final String PREF_DEMO_SCENARIO = "PREF_DEMO_SCENARIO_v25";

    /**
     * Preference to view connection with a simulator.
     * Default: NONE_BLUETOOTH_CONNECTION.
     */
    public static final String PREF_SIMULATOR_BLUETOOTH_CONNECTION = "PREF_SIMULATOR_BLUETOOTH_CONNECTION";

    /**
     * Preference to view connection to doris dongle.
     * Default: NONE_BLUETOOTH_CONNECTION.
     */
    public static final String PREF_DONGLE_BLUETOOTH_CONNECTION = "PREF_DONGLE_BLUETOOTH_CONNECTION";

    /**
     * Used in {@link Preferences#PREF_SIMULATOR_BLUETOOTH_CONNECTION} and {@link Preferences#PREF_DONGLE_BLUETOOTH_CONNECTION}
     *
     * @see Preferences#PREF_SIMULATOR_BLUETOOTH_CONNECTION
     * @see Preferences#PREF_DONGLE_BLUETOOTH_CONNECTION
     */
    public static final String NONE_BLUETOOTH_CONNECTION = "NONE";

    /**
     * Preference on "What to do with bluetooth after closing application".
     * Options are:
     * <li> {@link Preferences#PREF_BLUETOOTH_PROMPT}
     * <li> {@link Preferences#PREF_BLUETOOTH_KEEP_ENABLED}
     * <li> {@link Preferences#PREF_BLUETOOTH_AUTO_DISABLE}
     */
    public static final String PREF_DONGLE_BLUETOOTH_ON_EXIT = "PREF_DONGLE_BLUETOOTH_ON_EXIT";

    /**
     * "Prompt for choice where to turn off bluetooth" option for {@link Preferences#PREF_DONGLE_BLUETOOTH_ON_EXIT}.
     *
     * @see Preferences#PREF_DONGLE_BLUETOOTH_ON_EXIT
     */
    public static final String PREF_BLUETOOTH_PROMPT = "PREF_BLUETOOTH_PROMPT";

    /**
     * "Keep bluetooth enabled after closing app" option for {@link Preferences#PREF_DONGLE_BLUETOOTH_ON_EXIT}.
     *
     * @see Preferences#PREF_DONGLE_BLUETOOTH_ON_EXIT
     */
    public static final String PREF_BLUETOOTH_KEEP_ENABLED = "PREF_BLUETOOTH_KEEP_ENABLED";

    /**
     * "Turn off bluetooth after closing app" option for {@link Preferences#PREF_DONGLE_BLUETOOTH_ON_EXIT}.
     *
     * @see Preferences#PREF_DONGLE_BLUETOOTH_ON_EXIT
     */
    public static final String PREF_BLUETOOTH_AUTO_DISABLE = "PREF_BLUETOOTH_AUTO_DISABLE";

    /**
     * Preference to configure the options.
     * Options are:
     * <ul>
     * <li> {@link Preferences#PREF_DATA_SOURCE_BACKGROUND}
     * <li> {@link Preferences#PREF_DATA_SOURCE_CONFIGURE}
     * </ul>
     *
     * @see Preferences#PREF_DATA_SOURCE_BACKGROUND
     * @see Preferences#PREF_DATA_SOURCE_CONFIGURE
     */
    public static final String PREF_GROUP_WEARABLE = "PREF_GROUP_WEARABLE";

    /**
     * Toggle for using the background service.
     * Default is false.
     *
     * @see Preferences#PREF_DATA_SOURCE_CONFIGURE
     * @see Preferences#PREF_GROUP_WEARABLE
     */
    public static final String PREF_DATA_SOURCE_BACKGROUND = "PREF_DATA_SOURCE_BACKGROUND";

    /**
     * Toggle for configuring the wearable device.
     *
     * @see Preferences#PREF_DATA_SOURCE_BACKGROUND
     * @see Preferences#PREF_GROUP_WEARABLE
     */
    public static final String PREF_DATA_SOURCE_CONFIGURE = "PREF_DATA_SOURCE_CONFIGURE";

    /**
     * The user's selected rest type.
     * Default is BREAK
     */
    public static final String PREF_USER_SELECTED_REST_TYPE = "PREF_USER_SELECTED_REST_TYPE";

    /**
     * The user's selected rest duration.
     * Default is 0
     */
    public static final String PREF_USER_SELECTED_REST_DURATION = "PREF_USER_SELECTED_REST_DURATION";

    /**
     * Stores toString(), which getUserSelectedRestType parses with valueOf. The round trip holds
     * only while toString() returns the constant name. A null restType throws.
     */
    public static void setUserSelectedRestType(
            SharedPreferences sharedPreferences,
            DDSActivityType restType) {
        // apply() updates memory at once and writes to disk asynchronously.
        sharedPreferences.edit().putString(PREF_USER_SELECTED_REST_TYPE, restType.toString()).apply();
    }

    public static void setUserSelectedRestDuration(
            SharedPreferences sharedPreferences,
            int restDuration) {
        // Stored as an int. getUserSelectedRestDuration returns 0 when nothing was saved.
        sharedPreferences.edit().putInt(PREF_USER_SELECTED_REST_DURATION, restDuration).apply();
    }

    public static DDSActivityType getUserSelectedRestType(SharedPreferences sharedPreferences) {
        // valueOf throws IllegalArgumentException if the stored text is no longer a
        // DDSActivityType constant name.
        String restType = sharedPreferences.getString(PREF_USER_SELECTED_REST_TYPE, DDSActivityType.BREAK.toString());
        return DDSActivityType.valueOf(restType);
    }

    public static int getUserSelectedRestDuration(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt(PREF_USER_SELECTED_REST_DURATION, 0);
    }

    /**
     * Reads value of {@link Preferences#PREF_DONGLE_BLUETOOTH_ON_EXIT} from SharedPreferences or returns
     * {@link Preferences#PREF_BLUETOOTH_PROMPT} as the default value.
     */
    public static String getBluetoothOptionUponExit(final SharedPreferences sharedPreferences) {
        // Any stored string is returned as is. It is not checked against the three options.
        return sharedPreferences.getString(PREF_DONGLE_BLUETOOTH_ON_EXIT, PREF_BLUETOOTH_PROMPT);
    }

    /**
     * Reads state of {@link Preferences#PREF_DATA_SOURCE_BACKGROUND} from SharedPreferences.
     */
    public static boolean isBackgroundServiceEnabled(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(PREF_DATA_SOURCE_BACKGROUND, false);
    }

    /**
     * Reads value of {@link Preferences#PREF_DATA_SOURCE} from SharedPreferences or returns {@link Preferences#DATA_SOURCE_DORIS_DONGLE_BT}
     * as the default value.
     *
     * @param sharedPreferences Shared preferences instance.
     * @return                  Value of {@link Preferences#PREF_DATA_SOURCE}.
     */
    public static String getDataSource(final SharedPreferences sharedPreferences) {
        // With nothing saved, the dongle is the source. PreferencesWatcher relies on that to map
        // an absent value.
        return sharedPreferences.getString(PREF_DATA_SOURCE, DATA_SOURCE_DORIS_DONGLE_BT);
    }

    /**
     * Read scenario option from SharedPreferences.
     */
    public static String getDemoScenario(final SharedPreferences sharedPreferences) {
        // "std_day" is the fallback when no scenario is saved.
        return sharedPreferences.getString(PREF_DEMO_SCENARIO, DemoScriptUtils.DEMO_SCRIPT_STANDARD_DAY);
    }

    /**
     * Read value of {@link Preferences#PREF_SIMULATOR_BLUETOOTH_CONNECTION} from SharedPreferences.
     */
    public static String getSimulatorBluetoothConnection(final SharedPreferences sharedPreferences) {
        // Both connection getters fall back to NONE_BLUETOOTH_CONNECTION when nothing is saved.
        return sharedPreferences.getString(PREF_SIMULATOR_BLUETOOTH_CONNECTION, NONE_BLUETOOTH_CONNECTION);
    }

    /**
     * Read value of {@link Preferences#PREF_DONGLE_BLUETOOTH_CONNECTION} from SharedPreferences.
     */
    public static String getDongleBluetoothConnection(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(PREF_DONGLE_BLUETOOTH_CONNECTION, NONE_BLUETOOTH_CONNECTION);
    }

    /**
     * Logs all SharedPreferences when verbose logging is enabled.
     *
     * @param sharedPreferences Shared preferences instance.
     */
    public static void dumpPreferences(final SharedPreferences sharedPreferences) {
        // The whole dump, including getAll(), is skipped unless verbose logging is enabled for
        // LOG_TAG.
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Dumping all preferences:");

            // Every key is logged with its value, including the saved Bluetooth connections.
            final Map<String, ?> allPreferences = sharedPreferences.getAll();
            for (String key : allPreferences.keySet()) {
                final Object value = allPreferences.get(key);
                Log.v(LOG_TAG, key + ": " + value);
            }
        }
    }
}
