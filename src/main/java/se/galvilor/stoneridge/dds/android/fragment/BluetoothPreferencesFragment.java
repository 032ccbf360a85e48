/*
 * Preference screen for choosing the paired Bluetooth dongle and what happens to Bluetooth on
 * exit. onCreate inflates the preferences and attaches one change listener, or finishes the host
 * when the device has no adapter. onResume registers for adapter state changes, rebuilds the
 * paired-device list and shows the stored dongle's name; onPause unregisters. While the adapter is
 * off, the system enable request is launched until the user declines once, which mPromptBtEnable
 * records. Summaries are refreshed from the change listener because the stored value is not yet
 * written when it fires.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Set;

import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.R;

public class BluetoothPreferencesFragment extends PreferenceFragment {
    /**
     * Matched in onActivityResult to recognise the answer to the Bluetooth enable request.
     */
    private static final int REQUEST_CODE_ENABLE_BT = 1;
    public static final int PREF_TYPE_SIMULATOR = 17;
    public static final int PREF_TYPE_DONGLE = 34;

    public static final String EXTRA_PREF_TYPE = "EXTRA_PREF_TYPE";

    private BluetoothAdapter mBtAdapter;

    /**
     * Reset to true in each onCreate and cleared when the user declines, so later onResume calls
     * and state broadcasts stop reopening the enable request.
     */
    private boolean mPromptBtEnable;

    private ListPreference mPrefBluetoothUponExit;
    private ListPreference mPrefConnectDongle;

    /**
     * Any adapter on or off transition rebuilds the device list and the connection preference's
     * enabled state.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                loadBtDevices();
            }
        }
    };

    /**
     * Returns true so every new value is persisted; summaries use newValue since the preference
     * still holds the old value during this call.
     */
    private final Preference.OnPreferenceChangeListener mOnPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {

                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (Preferences.PREF_SIMULATOR_BLUETOOTH_CONNECTION.equals(preference.getKey()) ||
                        Preferences.PREF_DONGLE_BLUETOOTH_CONNECTION.equals(preference.getKey())) {
                        updateBluetoothConnection((String) newValue);
                    } else if (Preferences.PREF_DONGLE_BLUETOOTH_ON_EXIT.equals(preference.getKey())) {
                        updateSummary(mPrefBluetoothUponExit, (String) newValue);
                    }
                    return true;
                }
            };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPromptBtEnable = true;

        // The chained assignment fills the field used by the other methods and a local for the
        // null check.
        final BluetoothAdapter btAdapter =
                mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter the preferences are never inflated, so both preference fields stay
        // null.
        if (btAdapter == null) {
            Toast.makeText(getActivity(),
                           R.string.toast_no_bluetooth_available,
                           Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            addPreferencesFromResource(R.xml.bt_dongle_preferences);

            final PreferenceScreen prefScreen = getPreferenceScreen();

            mPrefBluetoothUponExit =
                    (ListPreference) prefScreen.findPreference(Preferences.PREF_DONGLE_BLUETOOTH_ON_EXIT);
            mPrefBluetoothUponExit.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            mPrefConnectDongle =
                    (ListPreference) prefScreen.findPreference(Preferences.PREF_DONGLE_BLUETOOTH_CONNECTION);
            mPrefConnectDongle.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            final String bluetoothOptionUponExit = Preferences.getBluetoothOptionUponExit(prefs);

            // The listener fires only on changes, so the stored exit option's summary is set once
            // here.
            updateSummary(mPrefBluetoothUponExit, bluetoothOptionUponExit);
        }
    }

    @Override public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the pair stays balanced across each
        // resume and pause.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        loadBtDevices();

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String connectionName = Preferences.getDongleBluetoothConnection(prefs);
        // Runs after loadBtDevices so the summary reflects the stored address regardless of the
        // list contents.
        updateBluetoothConnection(connectionName);
    }

    @Override public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_BT:
                // Bluetooth is now on, so the list can be rebuilt and the preference enabled.
                if (resultCode == Activity.RESULT_OK) {
                    loadBtDevices();
                } else {
                    // User did not enable Bluetooth...
                    mPromptBtEnable = false;

                    Toast.makeText(getActivity(),
                                   R.string.toast_enable_bluetooth_to_see_devices_list,
                                   Toast.LENGTH_SHORT).show();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateSummary(Preference preference, String value) {
        final int summaryResource;
        // Only the exit-option preference has summaries; any other preference returns without a
        // change.
        if (mPrefBluetoothUponExit == preference) {
            switch (value) {
                // Default shares the prompt case, so an unrecognised stored value is shown as the
                // prompt option.
                default:
                case Preferences.PREF_BLUETOOTH_PROMPT:
                    summaryResource = R.string.preference_bluetooth_prompt;
                    break;
                case Preferences.PREF_BLUETOOTH_KEEP_ENABLED:
                    summaryResource = R.string.preference_bluetooth_keep_enabled;
                    break;
                case Preferences.PREF_BLUETOOTH_AUTO_DISABLE:
                    summaryResource = R.string.preference_bluetooth_disable_automatically;
                    break;
            }
        } else {
            return;
        }
        preference.setSummary(summaryResource);
    }

    private void updateBluetoothConnection(String btAddress) {
        // An empty value or NONE_BLUETOOTH_CONNECTION shows the none string; otherwise the value
        // is a device address resolved through the adapter to its name.
        if ((!TextUtils.isEmpty(btAddress)) && (!Preferences.NONE_BLUETOOTH_CONNECTION.equals(btAddress))) {
            final BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(btAddress);
            mPrefConnectDongle.setSummary(btDevice == null ? "" : btDevice.getName());
        } else {
            mPrefConnectDongle.setSummary(getString(R.string.none));
        }
    }

    private void loadBtDevices() {
        // With the adapter off the connection choice is greyed out, and the enable request result
        // arrives in onActivityResult.
        if (!mBtAdapter.isEnabled()) {
            if (mPromptBtEnable) {
                final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQUEST_CODE_ENABLE_BT);
            }
            mPrefConnectDongle.setEnabled(false);
        } else {
            mPrefConnectDongle.setEnabled(true);
        }

        // Get the paired devices
        final Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // With no paired devices the entries keep whatever they held before, from the XML or an
        // earlier rebuild.
        if (!pairedDevices.isEmpty()) {
            final String[] defaultEntries = getResources().getStringArray(R.array.bluetooth_entries);
            // Sized for all default entries plus the devices, but only the first default is
            // copied; with a one-item default array and 3 devices, index 0 holds the default and
            // indices 1 to 3 the devices.
            final String[] fullEntriesList = new String[pairedDevices.size() + defaultEntries.length];
            System.arraycopy(defaultEntries,
                             0,
                             fullEntriesList,
                             0,
                             1);

            final String[] defaultEntryValues =
                    getResources().getStringArray(R.array.bluetooth_entry_values);
            // Same length as the entries so entries[i] and values[i] describe the same choice;
            // device values are addresses, which updateBluetoothConnection later resolves.
            final String[] fullEntryValuesList = new String[fullEntriesList.length];
            System.arraycopy(defaultEntryValues,
                             0,
                             fullEntryValuesList,
                             0,
                             1);

            int i = 0;
            for (BluetoothDevice btDevice : pairedDevices) {
                fullEntriesList[defaultEntries.length + i] = btDevice.getName();
                fullEntryValuesList[defaultEntries.length + i] = btDevice.getAddress();
                i++;
            }

            mPrefConnectDongle.setEntries(fullEntriesList);
            mPrefConnectDongle.setEntryValues(fullEntryValuesList);

            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Set after the new entry values so the stored address can select its matching entry.
            mPrefConnectDongle.setValue(Preferences.getDongleBluetoothConnection(prefs));
        }

    }

}
