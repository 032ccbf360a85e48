/*
 * Builds the general settings screen from an XML resource and keeps two parts of it current: the
 * entry that opens per-source configuration, and the group of watch settings. A shared change
 * listener handles two settings. A data source choice points the configuration entry at a
 * PreferencesActivity that loads the matching settings fragment. The vibrate checkbox saves a
 * WearablePreferences snapshot and sends it over a Wearable API client. That client is built and
 * connected in onActivityCreated and disconnected in onDestroy, and its callbacks and onResume
 * enable the watch group only while it is connected.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.activity.PreferencesActivity;
import se.galvilor.stoneridge.dds.android.wearable.WearablePreferences;

public class GeneralPreferencesFragment extends PreferenceFragment {
    private static final String LOG_TAG = "DdsGeneralPrefs";

    /**
     * Entry whose launch intent, summary and enabled state are rewritten for whichever data source
     * is chosen.
     */
    private PreferenceScreen mDataSourceConfigPreference;
    private Preference mDataSourcePreference;
    /**
     * Checked for null before use, so the screen still works if the resource has no wearable
     * group.
     */
    private PreferenceGroup mWearablePreferenceGroup;

    /**
     * Created in onActivityCreated, so it is still null during onCreate; the change listener and
     * updateWearableSettingsAvailability read it afterwards.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Event handlers for the preferences is handled in here.
     */
    private final Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The framework calls this before storing newValue, so the configuration entry is
            // updated from newValue rather than from the stored setting.
            if (Preferences.PREF_DATA_SOURCE.equals(preference.getKey())) {
                updateDataSourceConfigPreference((String) newValue);
            } else if (WearablePreferences.PREFERENCE_VIBRATE_ON_REST_FULFILLED.equals(preference.getKey())) {
                // User changed the setting to vibrate on the watch when rest has been fulfilled.
                // Save the setting and send to the wearable.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The snapshot is built from the default shared preferences, changed, written back
                // and only then sent, so the phone keeps the new value even if sending fails.
                WearablePreferences wearablePreferences = new WearablePreferences(sharedPrefs);
                wearablePreferences.setVibrateOnRestFulfilled((Boolean) newValue);
                wearablePreferences.save(sharedPrefs);
                // Sending uses the client connected in onActivityCreated; any failure is reported
                // through the callback below as a long toast.
                wearablePreferences.sendToWearable(mGoogleApiClient, new WearablePreferences.OnPreferenceUpdateFailedCallback() {
                    @Override
                    public void onPreferenceUpdateFailed() {
                        // The callback can arrive after the fragment has left its activity, and a
                        // null activity simply skips the toast.
                        Activity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity,
                                    getString(R.string.preference_wearable_cannot_update),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            // Accepting every change lets the framework store the new value for both keys,
            // including a vibrate value whose send failed.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each findPreference below relies on a key defined in this resource, and the casts throw
        // at runtime if a key's preference type differs.
        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen screen = getPreferenceScreen();

        mDataSourcePreference = screen.findPreference(Preferences.PREF_DATA_SOURCE);
        // Only the data source entry and the vibrate checkbox get the shared listener; other
        // entries change without any callback here.
        mDataSourcePreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        mDataSourceConfigPreference = (PreferenceScreen) screen.findPreference(Preferences.PREF_DATA_SOURCE_CONFIGURE);

        mWearablePreferenceGroup = (PreferenceGroup) screen.findPreference(Preferences.PREF_GROUP_WEARABLE);

        CheckBoxPreference wearVibrateOnDdsRestFulfilledPref = (CheckBoxPreference) screen.findPreference(WearablePreferences.PREFERENCE_VIBRATE_ON_REST_FULFILLED);
        wearVibrateOnDdsRestFulfilledPref.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One object serves as both connection and failure listener, so every connection outcome
        // refreshes the wearable group.
        GoogleApiClientListener googleApiClientListener = new GoogleApiClientListener();
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Wearable.API)
                .addConnectionCallbacks(googleApiClientListener)
                .addOnConnectionFailedListener(googleApiClientListener)
                .build();
        // connect() returns before the connection is made, so the group stays disabled until
        // onConnected runs.
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each creation connects a client of its own, so this one is released with the screen.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplying the stored data source on each resume covers the first display as well as
        // every return to this screen.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String dataSourceValue = Preferences.getDataSource(sharedPrefs);
        updateDataSourceConfigPreference(dataSourceValue);

        Preferences.dumpPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));

        // The client may still be connecting at this point, in which case the group stays disabled
        // until a callback calls this again.
        updateWearableSettingsAvailability();
    }

    /**
     * Update the configuration settings for the data source as indicated by the data source.
     *
     * @param newDataSourceValue The new value for the data source.
     */
    private void updateDataSourceConfigPreference(String newDataSourceValue) {
        // Only three values are handled; any other value leaves the previous intent, summary and
        // enabled state in place.
        if (Preferences.DATA_SOURCE_DEMO.equals(newDataSourceValue)) {
            Intent intent = new Intent(getActivity(), PreferencesActivity.class);
            // When we call the PrefActivity, set what PrefFrag that should be loaded
            intent.putExtra(PreferencesActivity.EXTRA_PREF_FRAGMENT_CLASS, DemoPreferencesFragment.class.getName());
            mDataSourceConfigPreference.setIntent(intent);
            mDataSourceConfigPreference.setSummary(R.string.preference_hint_configure_demo);
            mDataSourceConfigPreference.setEnabled(true);
            // Also update the summary
            mDataSourcePreference.setSummary(R.string.preference_data_source_type_demo);
        } else if (Preferences.DATA_SOURCE_SIMULATOR_BT.equals(newDataSourceValue)) {
            // A stored or newly chosen simulator value throws, both from the change listener and
            // from onResume.
            throw new UnsupportedOperationException("Simulator is no longer supported.");
        } else if (Preferences.DATA_SOURCE_DORIS_DONGLE_BT.equals(newDataSourceValue)) {
            Intent intent = new Intent(getActivity(), PreferencesActivity.class);
            // When we call the PrefActivity, set what PrefFrag that should be loaded
            intent.putExtra(PreferencesActivity.EXTRA_PREF_FRAGMENT_CLASS, BluetoothPreferencesFragment.class.getName());
            mDataSourceConfigPreference.setIntent(intent);
            mDataSourceConfigPreference.setSummary(R.string.preference_hint_configure_dongle);
            mDataSourceConfigPreference.setEnabled(true);
            // Also update the summary
            mDataSourcePreference.setSummary(R.string.preference_data_source_type_dongle);
        }
    }

    /**
     * Enable or disable the wearable settings depending on whether we have an active connection
     * with the Google API client or not.
     */
    private void updateWearableSettingsAvailability() {
        if (mWearablePreferenceGroup != null) {
            // The state follows isConnected() at the moment of the call, which is why each
            // connection callback calls this method again.
            mWearablePreferenceGroup.setEnabled(mGoogleApiClient.isConnected());
        }
    }

    /**
     * Connection listener for the Google API Client.
     * Used to change the availability of wearable preferences settings when connectivity to the wearable has changed.
     */
    private class GoogleApiClientListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(Bundle bundle) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Google API Client was connected");
            }
            updateWearableSettingsAvailability();
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Connection to Google API client was suspended");
            }
            updateWearableSettingsAvailability();
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // Unlike the two debug messages, this one is logged without first checking the log
            // level.
            Log.e(LOG_TAG, "Google API Client connection failed");
            updateWearableSettingsAvailability();
        }

    }
}
