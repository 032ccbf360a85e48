/*
 * Maps the stored data-source preference to one of three integer types and pushes it to a single
 * listener. The push happens once when the listener is set and again whenever that key changes in
 * the default SharedPreferences. The constructor registers this object for change events and
 * dispose unregisters it, so each instance needs a matching dispose call.
 */
package se.galvilor.stoneridge.dds.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Used to watch the preferences of the application and notify a listener when the data source configuration changes.
 */
public final class PreferencesWatcher implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each constant matches one Preferences.DATA_SOURCE_* string in updateListener.
     */
    public interface PreferencesWatcherListener {
        int DDS_DATA_SOURCE_TYPE_DEMO = 0;
        int DDS_DATA_SOURCE_TYPE_DONGLE = 1;
        int DDS_DATA_SOURCE_TYPE_SIMULATOR = 2;

        /**
         * Called when PREF_DATA_SOURCE preference value has been changed.
         *
         * @param dataSourceType    Integer indicating the new data source type.
         */
        void onDDSDataSourceTypeConfigurationChanged(int dataSourceType);
    }

    private final Context mContext;
    private PreferencesWatcherListener mPreferencesWatcherListener;

    public PreferencesWatcher(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        mContext = context;
        PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Calls the new listener at once with the current source, so it need not wait for a change.
     * Passing null stops delivery.
     */
    public void setPreferencesWatcherListener(PreferencesWatcherListener listener) {
        mPreferencesWatcherListener = listener;
        this.updateListener();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are ignored.
        if (Preferences.PREF_DATA_SOURCE.equals(key)) {
            this.updateListener();
        }
    }

    public void dispose() {
        PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * An absent preference reads as the dongle source through Preferences.getDataSource. Any other
     * unknown string throws a RuntimeException out of setPreferencesWatcherListener or the change
     * callback.
     */
    public void updateListener() {
        if (mPreferencesWatcherListener != null) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            final String dataSourcePref = Preferences.getDataSource(sharedPreferences);
            if (Preferences.DATA_SOURCE_DEMO.equals(dataSourcePref)) {
                mPreferencesWatcherListener.onDDSDataSourceTypeConfigurationChanged(PreferencesWatcherListener.DDS_DATA_SOURCE_TYPE_DEMO);
            } else if (Preferences.DATA_SOURCE_DORIS_DONGLE_BT.equals(dataSourcePref)) {
                mPreferencesWatcherListener.onDDSDataSourceTypeConfigurationChanged(PreferencesWatcherListener.DDS_DATA_SOURCE_TYPE_DONGLE);
            } else if (Preferences.DATA_SOURCE_SIMULATOR_BT.equals(dataSourcePref)) {
                mPreferencesWatcherListener.onDDSDataSourceTypeConfigurationChanged(PreferencesWatcherListener.DDS_DATA_SOURCE_TYPE_SIMULATOR);
            } else {
                throw new RuntimeException("Unsupported data source type.");
            }
        }
    }

}
