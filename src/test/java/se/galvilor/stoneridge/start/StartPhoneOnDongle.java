package se.galvilor.stoneridge.start;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.galvilor.stoneridge.dds.android.DataServiceBase;
import se.galvilor.stoneridge.dds.android.DongleLink;
import se.galvilor.stoneridge.dds.android.DorisDataService;
import se.galvilor.stoneridge.dds.android.activity.MainActivity;
import se.galvilor.stoneridge.dds.android.activity.PreferencesActivity;
import se.galvilor.stoneridge.dds.android.activity.SplashActivity;
import se.galvilor.stoneridge.dds.android.fragment.BluetoothPreferencesFragment;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.protocols.DorisClient;

/**
 * Starts the phone app on the dongle data source: the stand-in tachograph is paired, chosen in the
 * Bluetooth preferences, and its values show on the main screen as the driver drives and breaks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DongleLink.RangeShadow.class)
public class StartPhoneOnDongle {

	private final DongleLink dongle = new DongleLink();

	@Test
	public void showsTheStandInsValues() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		dongle.pair();

		// Bluetooth preferences: choose the stand-in among the bonded devices.
		final Intent preferences = new Intent(app, PreferencesActivity.class)
				.putExtra(PreferencesActivity.EXTRA_PREF_FRAGMENT_CLASS, BluetoothPreferencesFragment.class.getName());
		final Activity settings = Robolectric.buildActivity(PreferencesActivity.class, preferences).setup().get();
		shadowOf(getMainLooper()).idle();
		final PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(
				se.galvilor.stoneridge.dds.android.R.id.root);
		final ListPreference choice = (ListPreference) fragment.findPreference("PREF_DONGLE_BLUETOOTH_CONNECTION");
		assertTrue(Arrays.asList(choice.getEntries()).toString(), Arrays.asList(choice.getEntryValues()).contains(DongleLink.ADDRESS));
		if (choice.getOnPreferenceChangeListener().onPreferenceChange(choice, DongleLink.ADDRESS)) {
			choice.setValue(DongleLink.ADDRESS);
		}
		shadowOf(getMainLooper()).idle();
		WearScreens.save(settings.getWindow().getDecorView(), "phone_dongle_preferences");

		// The data service the app binds to.
		final DorisDataService service = Robolectric.buildService(DorisDataService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DorisDataService.class), service.onBind(null));
		final DomainModel model = ((DataServiceBase.ServiceBinder) service.onBind(null)).getSourceDomainModel();

		// The app starts behind its EULA.
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		final AlertDialog eula = (AlertDialog) ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("EULA_FRAGMENT")).getDialog();
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		final Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		dongle.await(service, () -> model.getCurrentDDSActivity() != null
				&& model.getCurrentDDSActivity().getDDSActivityType() == DDSActivityType.DRIVE);
		Thread.sleep(1000);
		shadowOf(getMainLooper()).idle();
		WearScreens.save(main.getWindow().getDecorView(), "phone_dongle_driving");
		assertTrue(shows(main.getWindow().getDecorView(), "03:30"));

		dongle.tachograph.setValue(DorisClient.RDI_CUBT, 20);
		dongle.tachograph.setValue(DorisClient.RDI_D1WS, 0);
		dongle.await(service, () -> model.getCurrentDDSActivity().getDDSActivityType() == DDSActivityType.BREAK);
		Thread.sleep(1000);
		shadowOf(getMainLooper()).idle();
		WearScreens.save(main.getWindow().getDecorView(), "phone_dongle_break");
		assertTrue(shows(main.getWindow().getDecorView(), "00:25"));
	}

	static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
