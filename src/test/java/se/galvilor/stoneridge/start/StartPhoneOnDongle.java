/*
 * Robolectric tests of the phone app reading from a paired DongleLink. startApp goes through the
 * EULA and the Bluetooth preferences, then takes the running DorisDataService and its DomainModel.
 * Each test waits through dongle.await for the model or the screen to reach a state, and changes
 * tachograph values or the link's range between the waits. Values set before startApp are in place
 * from the first reading.
 */
package se.galvilor.stoneridge.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import se.galvilor.stoneridge.dds.android.DataServiceBase;
import se.galvilor.stoneridge.dds.android.DongleLink;
import se.galvilor.stoneridge.dds.android.DorisDataService;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.activity.MainActivity;
import se.galvilor.stoneridge.dds.android.activity.PreferencesActivity;
import se.galvilor.stoneridge.dds.android.activity.SplashActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.protocols.DorisClient;

/**
 * Starts the phone app on the dongle data source: the stand-in tachograph is paired and chosen in
 * the Bluetooth preferences, and the main screen follows its values and its link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ServiceHost.class, DongleLink.RangeShadow.class }, qualifiers = "w360dp-h640dp")
public class StartPhoneOnDongle {

	// JUnit makes a new instance for each test, so every test gets its own link and tachograph
	// values.
	private final DongleLink dongle = new DongleLink();
	// app, service and model stay null until startApp has run.
	private Application app;
	private DorisDataService service;
	private DomainModel model;

	@After
	public void close() {
		PhoneHost.close();
	}

	/** Starts the app behind its EULA and chooses the paired stand-in in the Bluetooth preferences. */
	private MainActivity startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Paired before launch, so the device is in the list that the Bluetooth preferences show.
		dongle.pair();
		final ActivityController<SplashActivity> splash = PhoneHost.launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PhoneHost.run(Duration.ofMillis(100));
		final ActivityController<MainActivity> main = PhoneHost.follow(splash.get());
		PhoneHost.click(main.get(), 1);
		// The main screen is paused and stopped, as it would be when the preferences cover it.
		main.pause().stop();
		final ActivityController<PreferencesActivity> general = PhoneHost.follow(main.get());
		// Chooses the data-source entry with no value; the activity it opens is picked up by the
		// next follow.
		PhoneHost.choose(fragment(general), "PREF_DATA_SOURCE_CONFIGURE", null);
		final ActivityController<PreferencesActivity> bluetooth = PhoneHost.follow(general.get());
		PhoneHost.choose(fragment(bluetooth), "PREF_DONGLE_BLUETOOTH_CONNECTION", DongleLink.ADDRESS);
		PhoneHost.screen(bluetooth.get().getWindow().getDecorView(), "phone_dongle_preferences");
		assertTrue(shows(bluetooth.get().getWindow().getDecorView(), "DORIS stand-in"));
		bluetooth.get().finish();
		// The two preference screens close innermost first, and only then does the main screen
		// restart and resume with the new choice.
		bluetooth.pause().stop().destroy();
		general.get().finish();
		general.pause().stop().destroy();
		main.restart().resume();
		// Three seconds on the looper give the data service time to start before ServiceHost is
		// asked for its instance.
		PhoneHost.run(Duration.ofSeconds(3));
		service = ServiceHost.get(DorisDataService.class);
		// Calls onBind directly, so the model is taken from the binder without registering a
		// connection.
		model = ((DataServiceBase.ServiceBinder) service.onBind(null)).getSourceDomainModel();
		return main.get();
	}

	private static PreferenceFragment fragment(ActivityController<PreferencesActivity> preferences) {
		// The preference fragment sits in the R.id.root container.
		return (PreferenceFragment) preferences.get().getFragmentManager().findFragmentById(R.id.root);
	}

	private View screen(MainActivity main, String name) throws Exception {
		Thread.sleep(1000);
		// Called with no service and a condition that is already true, just before the decor view
		// is saved.
		dongle.await(null, () -> true);
		PhoneHost.screen(main.getWindow().getDecorView(), name);
		return main.getWindow().getDecorView();
	}

	private boolean current(DDSActivityType type) {
		// Stays false while the model has no current activity, so an await on it keeps waiting
		// rather than throwing.
		return model.getCurrentDDSActivity() != null && model.getCurrentDDSActivity().getDDSActivityType() == type;
	}

	@Test
	public void showsTheStandInsValues() throws Exception {
		final MainActivity main = startApp();
		dongle.await(service, () -> current(DDSActivityType.DRIVE));
		// shows needs an exact match in a visible TextView.
		assertTrue(shows(screen(main, "phone_dongle_driving"), "03:30"));

		dongle.tachograph.setValue(DorisClient.RDI_CUBT, 20);
		dongle.tachograph.setValue(DorisClient.RDI_D1WS, 0);
		// After these two values change, the model's current activity must turn BREAK and the
		// screen must show 00:25.
		dongle.await(service, () -> current(DDSActivityType.BREAK));
		assertTrue(shows(screen(main, "phone_dongle_break"), "00:25"));
	}

	@Test
	public void theWorkOverviewSaysWhyOnA75UnitWithoutTheWorkingTimeDirective() throws Exception {
		// The stand-in is a 7.5 unit whose DDS status has the working-time directive off.
		final MainActivity main = startApp();
		dongle.await(service, () -> current(DDSActivityType.DRIVE));
		// Index 4 is the fifth and last of the five tabs.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(4));
		final String message = app.getString(R.string.work_overview_not_available_no_wtd);
		dongle.await(service, () -> shows(main.getWindow().getDecorView(), message));
		// Only the message is shown; the overview itself stays hidden.
		assertFalse(main.findViewById(R.id.dds_work_overview_wrapper).isShown());
	}

	@Test
	public void theStatusLineSaysWhyNoValuesShow() throws Exception {
		// Set before startApp, so the first reading already has this card state.
		dongle.tachograph.setValue(DorisClient.RDI_CARD1_STATE, 0);
		final MainActivity main = startApp();
		// TachograpgStatus is the enum's name as it is declared.
		dongle.await(service, () -> model.getTachographStatus() == DomainModel.TachograpgStatus.EMPTY);
		final String empty = app.getString(R.string.status_card_slot_empty);
		dongle.await(service, () -> empty.equals(String.valueOf(main.getSupportActionBar().getSubtitle())));
		screen(main, "phone_dongle_card_slot_empty");
	}

	@Test
	public void goesOfflineWhenTheLinkDropsDuringARest() throws Exception {
		// Both values are set before startApp, so the app starts in a break.
		dongle.tachograph.setValue(DorisClient.RDI_D1WS, 0);
		dongle.tachograph.setValue(DorisClient.RDI_CORT, 30);
		final MainActivity main = startApp();
		dongle.await(service, () -> current(DDSActivityType.BREAK));

		dongle.setInRange(false);
		dongle.await(service, () -> model.inOfflineMode());
		dongle.await(service, () -> PhoneHost.popups(main).contains(app.getString(R.string.offline_message)));
		screen(main, "phone_dongle_offline");
		final Date before = model.getCurrentDDSTime();
		Thread.sleep(20);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		// While offline, the model's time must still move on with the clock: 5 s are added to it,
		// and 20 ms of real time pass first.
		dongle.await(service, () -> model.getCurrentDDSTime().after(before));
		// Offline mode still has data to show.
		assertTrue(model.inOfflineMode() && model.isDataAvailable());

		dongle.setInRange(true);
		// A value changes once the link is back, and the model must leave offline mode with data
		// available.
		dongle.tachograph.setValue(DorisClient.RDI_COAT, 31);
		dongle.await(service, () -> !model.inOfflineMode() && model.isDataAvailable());
		dongle.await(service, () -> !PhoneHost.popups(main).contains(app.getString(R.string.offline_message)));
		screen(main, "phone_dongle_back");
	}

	@Test
	public void warnsWhenTheDongleStopsAnswering() throws Exception {
		final MainActivity main = startApp();
		dongle.await(service, () -> current(DDSActivityType.DRIVE));
		dongle.setInRange(false);
		dongle.await(service, () -> !model.isDataAvailable());
		// Once data is gone, the clock moves on 64 s before the cannot-connect warning is awaited.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(64));
		final String warning = app.getString(R.string.dds_service_error_cannot_connect_dongle);
		dongle.await(service, () -> PhoneHost.popups(main).contains(warning));
		screen(main, "phone_dongle_cannot_connect");
	}

	// Depth-first search for a TextView whose whole text equals the given text and which isShown,
	// meaning it and all its ancestors are visible. It returns at the first match. A view that is
	// neither a TextView nor a ViewGroup gives false, as does an empty group.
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
