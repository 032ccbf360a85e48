/*
 * Shows a splash screen at launch and then opens MainActivity, but only once the licence agreement
 * has been accepted for the installed version code. If the stored version matches, the start is
 * posted after a fixed delay. Otherwise the agreement dialog is shown: its positive button stores
 * the version and starts at once, and any other answer closes the app. Both paths end in
 * startShellActivity, which finishes the splash so it is not returned to.
 */
package se.galvilor.stoneridge.dds.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.fragment.EulaDialogFragment;

public class SplashActivity extends FragmentActivity {

	// Fields =================================================================

	private static final String PREF_KEY_ACCEPTED_EULA_VERSION = "PREF_KEY_ACCEPTED_EULA_VERSION";

	private static final String FRAGMENT_TAG_EULA = "EULA_FRAGMENT";

	/**
	 * Delay in milliseconds before the main activity opens when the agreement is already accepted.
	 */
	private static final int SPLASH_SCREEN_DELAY = 1500;

	private final Handler mSplashScreenDelayHandler = new Handler();

	// Methods ================================================================

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_activity);

		if (isEulaAccepted()) {
			mSplashScreenDelayHandler.postDelayed(mSplashScreenDelayRunnable, SPLASH_SCREEN_DELAY);
		} else {
			showEulaDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash (back, or a rotation that creates it anew) drops its pending start.
		mSplashScreenDelayHandler.removeCallbacks(mSplashScreenDelayRunnable);
	}

	private Runnable mSplashScreenDelayRunnable = new Runnable() {
		@Override
		public void run() {
			startShellActivity();
		}
	};

	private final DialogInterface.OnClickListener mEulaDialogOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				markEulaAccepted();
				dialog.dismiss();
				startShellActivity();
				break;
			default:
				dialog.dismiss();
				finish();
				break;
			}
		}
	};

	/**
	 * After a rotation the fragment manager restores a shown dialog, so the lookup by tag avoids
	 * showing a second copy. The listener is set in both cases so clicks reach this activity
	 * instance.
	 */
	private void showEulaDialog() {
		final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_EULA);

		final EulaDialogFragment eulaDialogFragment;
		if (fragment != null) {
			eulaDialogFragment = (EulaDialogFragment) fragment;
		} else {
			eulaDialogFragment = EulaDialogFragment.newInstance();
			eulaDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_EULA);
		}

		eulaDialogFragment.setOnClickListener(mEulaDialogOnClickListener);
	}

	private void startShellActivity() {
		final Intent myIntent = new Intent(this, MainActivity.class);
		// Clears any activities above an existing MainActivity in the task; finish() below removes
		// the splash as well.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		finish();
	}

	private boolean isEulaAccepted() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads 0 when no agreement has ever been accepted.
		final int acceptedEulaVersion = preferences.getInt(PREF_KEY_ACCEPTED_EULA_VERSION, 0);
		// Acceptance is tied to the exact version code. For example, a stored 7 with the app now
		// at 8 gives false, so the dialog appears again after an upgrade.
		return acceptedEulaVersion == getApplicationVersionCode();
	}

	private void markEulaAccepted() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the accepted version is stored before MainActivity is
		// started.
		preferences.edit().putInt(PREF_KEY_ACCEPTED_EULA_VERSION, getApplicationVersionCode())
				.commit();
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	private int getApplicationVersionCode() {
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException ex) {
		}
		return versionCode;
	}
}
