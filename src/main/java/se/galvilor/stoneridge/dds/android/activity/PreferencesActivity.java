/*
 * Shows one preference screen in a plain frame, chosen by an optional intent extra, with an up
 * arrow that closes the activity.
 */
package se.galvilor.stoneridge.dds.android.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.fragment.GeneralPreferencesFragment;

/**
 * The sub activity for preferences.
 * 
 */
public class PreferencesActivity extends AppCompatActivity {

	/**
	 * Holds the full class name of a platform (android.app) fragment, which is instantiated by
	 * name and so needs a public no-argument constructor.
	 */
	public static final String EXTRA_PREF_FRAGMENT_CLASS = "pref_frag";
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		final int id = item.getItemId();
		switch (id) {
		// The up arrow simply finishes this activity, returning to whatever started it.
		case android.R.id.home :
			finish();
			return true;
		default :
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frame);

		
		
		Fragment fragment = null;
		
		final String fragClass = getIntent().getStringExtra(EXTRA_PREF_FRAGMENT_CLASS);
		// A missing or empty extra falls back to the general preferences screen.
		if(TextUtils.isEmpty(fragClass)) {
			fragment = new GeneralPreferencesFragment();
		} else {
			fragment = Fragment.instantiate(this, fragClass);
		}
		
		// Uses the platform fragment manager, not the support one, because the screen is an
		// android.app.Fragment.
		getFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
