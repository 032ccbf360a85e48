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
import android.widget.PopupWindow;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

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

	private Application app;
	private DorisDataService service;
	private DomainModel model;

	/** Pairs the stand-in, chooses it in the Bluetooth preferences and starts the app behind its EULA. */
	private MainActivity startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dongle.pair();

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
		service = Robolectric.buildService(DorisDataService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DorisDataService.class), service.onBind(null));
		model = ((DataServiceBase.ServiceBinder) service.onBind(null)).getSourceDomainModel();

		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		final AlertDialog eula = (AlertDialog) ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("EULA_FRAGMENT")).getDialog();
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		final Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private View screen(MainActivity main, String name) throws Exception {
		Thread.sleep(1000);
		shadowOf(getMainLooper()).idle();
		WearScreens.save(main.getWindow().getDecorView(), name);
		return main.getWindow().getDecorView();
	}

	private boolean current(DDSActivityType type) {
		return model.getCurrentDDSActivity() != null && model.getCurrentDDSActivity().getDDSActivityType() == type;
	}

	@Test
	public void showsTheStandInsValues() throws Exception {
		final MainActivity main = startApp();
		dongle.await(service, () -> current(DDSActivityType.DRIVE));
		assertTrue(shows(screen(main, "phone_dongle_driving"), "03:30"));

		dongle.tachograph.setValue(DorisClient.RDI_CUBT, 20);
		dongle.tachograph.setValue(DorisClient.RDI_D1WS, 0);
		dongle.await(service, () -> current(DDSActivityType.BREAK));
		assertTrue(shows(screen(main, "phone_dongle_break"), "00:25"));
	}

	@Test
	public void theStatusLineSaysWhyNoValuesShow() throws Exception {
		dongle.tachograph.setValue(DorisClient.RDI_CARD1_STATE, 0);
		final MainActivity main = startApp();
		dongle.await(service, () -> model.getTachographStatus() == DomainModel.TachograpgStatus.EMPTY);
		assertTrue(shows(screen(main, "phone_dongle_card_slot_empty"), app.getString(se.galvilor.stoneridge.dds.android.R.string.status_card_slot_empty)));
	}

	@Test
	public void goesOfflineWhenTheLinkDropsDuringARest() throws Exception {
		dongle.tachograph.setValue(DorisClient.RDI_D1WS, 0);
		dongle.tachograph.setValue(DorisClient.RDI_CORT, 30);
		final MainActivity main = startApp();
		dongle.await(service, () -> current(DDSActivityType.BREAK));
		screen(main, "phone_dongle_resting");

		dongle.setInRange(false);
		dongle.await(service, () -> model.inOfflineMode());
		screen(main, "phone_dongle_offline");
		final PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup != null && popup.isShowing());
		WearScreens.save(popup.getContentView().getRootView(), "phone_dongle_offline_popup");

		dongle.setInRange(true);
		dongle.tachograph.setValue(DorisClient.RDI_COAT, 31);
		dongle.await(service, () -> !model.inOfflineMode() && model.isDataAvailable());
		screen(main, "phone_dongle_back");
	}

	@Test
	public void warnsWhenNoDongleAnswers() throws Exception {
		dongle.setInRange(false);
		final MainActivity main = startApp();
		Thread.sleep(500);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(64));
		dongle.await(service, () -> shadowOf(app).getLatestPopupWindow() != null);
		screen(main, "phone_dongle_cannot_connect");
		final PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		WearScreens.save(popup.getContentView().getRootView(), "phone_dongle_cannot_connect_popup");
		assertTrue(shows(popup.getContentView(), app.getString(se.galvilor.stoneridge.dds.android.R.string.dds_service_error_cannot_connect_dongle)));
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
