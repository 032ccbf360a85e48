/*
 * Presents the demo preference screen and its scenario list. Two parallel arrays hold the names
 * shown to the user and the values that are stored, and onCreate loads both into the list.
 * onResume reads the saved scenario back and shows its name as the summary. The change listener
 * updates that summary and stops DemoDataService whenever a new scenario is picked.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.DemoScriptUtils;
import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.R;

public class DemoPreferencesFragment extends PreferenceFragment {

	private static final String[] SCENARIO_NAMES = { "Standard day", "Ferry/Train mode" };
	/**
	 * Must keep the same length and order as SCENARIO_NAMES, because an index found in this array
	 * is used to read a name from that one.
	 */
	private static final String[] SCENARIO_TYPES = { DemoScriptUtils.DEMO_SCRIPT_STANDARD_DAY, DemoScriptUtils.DEMO_SCRIPT_FERRY_MODE };
	
	private ListPreference mPrefScenario;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.demo_preferences);

		mPrefScenario = (ListPreference)getPreferenceScreen().findPreference(Preferences.PREF_DEMO_SCENARIO);
		mPrefScenario.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		mPrefScenario.setEntries(SCENARIO_NAMES);
		mPrefScenario.setEntryValues(SCENARIO_TYPES);
	}

	@Override
	public void onResume() {
		super.onResume();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		final String scenarioSelected = Preferences.getDemoScenario(prefs);
		mPrefScenario.setValue(scenarioSelected);
		// getEntry returns the name paired with the value just set, so the summary shows a
		// readable name rather than the stored value.
		mPrefScenario.setSummary(mPrefScenario.getEntry());
	}

	private final Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean result = true;

			if (Preferences.PREF_DEMO_SCENARIO.equals(preference.getKey())) {
				// Counts up to the position of the new value. For example, the ferry mode value
				// stops the loop at index 1, which gives the summary "Ferry/Train mode".
				int selectionIndex = 0;
				for (String scenarioType : SCENARIO_TYPES) {
					if (scenarioType.equals(newValue)) {
						break;
					}

					selectionIndex += 1;
				}

				mPrefScenario.setSummary(SCENARIO_NAMES[selectionIndex]);

				// Stop the demo data service when the scenario changes
				getActivity().stopService(new Intent(getActivity(), DemoDataService.class));
			}

			// Always true, so the framework always saves the new value.
			return result;
		}
	};

}
