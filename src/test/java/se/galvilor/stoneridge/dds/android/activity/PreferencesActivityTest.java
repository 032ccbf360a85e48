/*
 * Drives the preference screens through Robolectric the way a user would. Each test starts the
 * main screen with PhoneHost, opens the preferences from its menu, follows each started activity
 * into the next screen and picks entries with PhoneHost.choose. Results are checked where they
 * land: in the default shared preferences, the notification manager, the Bluetooth request and
 * toast, the main screen after it restarts, and the wearable data layer. The helpers at the end
 * move each screen's lifecycle by hand, because an ActivityController only moves an activity when
 * it is told to.
 */
package se.galvilor.stoneridge.dds.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.start.PhoneHost;
import se.galvilor.stoneridge.start.ServiceHost;

/** The preference screens, reached from the main screen's menu as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class, qualifiers = "w360dp-h640dp")
public class PreferencesActivityTest {

	/**
	 * The application's default shared preferences, which the preference screens write to; the
	 * tests read them back to check what a choice stored.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Runs after every test, a failed one included, so that PhoneHost.close always runs before the
	 * next test starts.
	 */
	@After
	public void close() {
		PhoneHost.close();
	}

	@Test
	public void theDemoScenarioIsChosenUnderConfigureAndRestartsTheDemo() {
		final ActivityController<MainActivity> main = PhoneHost.startDemo();
		final ActivityController<PreferencesActivity> top = openPreferences(main);
		final PreferenceFragment general = fragment(top);
		// Choosing the configure entry stores nothing; it only starts another PreferencesActivity,
		// whose intent is read on the next line.
		PhoneHost.choose(general, "PREF_DATA_SOURCE_CONFIGURE", null);
		final Intent configure = shadowOf(general.getActivity()).getNextStartedActivity();
		// The "pref_frag" extra names the fragment that the started screen will show, here the
		// demo settings.
		assertEquals(DemoPreferencesFragment_NAME, configure.getStringExtra("pref_frag"));
		final ActivityController<PreferencesActivity> demo = PhoneHost.start(PreferencesActivity.class, configure);
		final PreferenceFragment scenarios = fragment(demo);
		// Picks the "ferry" value of the demo scenario list, which is stored under its key on the
		// next line.
		PhoneHost.choose(scenarios, "PREF_DEMO_SCENARIO_v25", "ferry");
		assertEquals("ferry", preferences.getString("PREF_DEMO_SCENARIO_v25", null));
		// The new scenario only takes effect once the main screen is back: the demo service is not
		// running while the settings are still open.
		assertFalse(DemoDataService.isServiceRunning());
		back(demo);
		back(top);
		// Leaving both settings screens and bringing the main screen back through restart and
		// resume is what starts the demo service again within the three seconds run below.
		main.restart().resume();
		PhoneHost.run(Duration.ofSeconds(3));
		assertTrue(DemoDataService.isServiceRunning());
		PhoneHost.seek(main.get(), 8);
		// Selects the second tab of the action bar, where the ferry extra panel is shown.
		main.get().getSupportActionBar().selectTab(main.get().getSupportActionBar().getTabAt(1));
		PhoneHost.run(Duration.ofMillis(500));
		PhoneHost.screen(main.get().getWindow().getDecorView(), "phone_ferry");
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.dds_ferry_mode_extra_wrapper).getVisibility());
		// Keeps the countdown text so that it can be compared after the rotation below.
		final String countdown = ((TextView) main.get().findViewById(R.id.dds_train_mode_extra_duration)).getText().toString();
		// Copies the current configuration and changes only the orientation, so the configuration
		// change recreates the screen in landscape with everything else unchanged.
		final Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.configurationChange(landscape);
		PhoneHost.run(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.dds_ferry_mode_extra_wrapper).getVisibility());
		// The ferry panel is still shown and the countdown text is unchanged after the activity is
		// recreated.
		assertEquals(countdown, ((TextView) main.get().findViewById(R.id.dds_train_mode_extra_duration)).getText().toString());
	}

	@Test
	public void theBackgroundServiceShowsItsNotificationWhileChosen() {
		final ActivityController<MainActivity> main = PhoneHost.startDemo();
		final PreferenceFragment general = fragment(openPreferences(main));
		final NotificationManager notifications = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification with this id exists before the background entry is chosen.
		assertNull(shadowOf(notifications).getNotification(576));
		// The background entry is a toggle: the first choice turns it on and stores true, and the
		// second choice below turns it off again.
		PhoneHost.choose(general, "PREF_DATA_SOURCE_BACKGROUND", null);
		assertTrue(preferences.getBoolean("PREF_DATA_SOURCE_BACKGROUND", false));
		final Notification notification = shadowOf(notifications).getNotification(576);
		assertNotNull(notification);
		assertEquals(main.get().getString(R.string.notification_demo_running),
				shadowOf(notification).getContentText().toString());
		// Tapping the notification opens SplashActivity, read from the component of its saved
		// pending intent.
		assertEquals(SplashActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		PhoneHost.choose(general, "PREF_DATA_SOURCE_BACKGROUND", null);
		// Turning the background entry off removes the notification again.
		assertNull(shadowOf(notifications).getNotification(576));
	}

	@Test
	public void theDongleIsChosenAmongThePairedDevicesWithTheBluetoothOnExitChoice() {
		// Turns the shadow adapter on and gives it exactly one bonded device with a name, so the
		// dongle list has one paired device to offer.
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		final BluetoothDevice dongle = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(dongle).setName("DORIS dongle");
		shadowOf(adapter).setBondedDevices(Collections.singleton(dongle));
		final ActivityController<MainActivity> main = PhoneHost.start(MainActivity.class, null);
		final PreferenceFragment general = fragment(openPreferences(main));
		PhoneHost.choose(general, "PREF_DATA_SOURCE_CONFIGURE", null);
		// Follows the activity started by the configure entry, which here shows the Bluetooth
		// dongle settings.
		final ActivityController<PreferencesActivity> dongles = PhoneHost.follow(general.getActivity());
		final PreferenceFragment bluetooth = fragment(dongles);
		// Stores the device by its address; the next checks show that the stored value is the
		// address while the summary shows the device name.
		PhoneHost.choose(bluetooth, "PREF_DONGLE_BLUETOOTH_CONNECTION", "00:11:22:33:44:55");
		// Sets the on-exit choice to keeping Bluetooth enabled; the summary shows that entry's
		// label string.
		PhoneHost.choose(bluetooth, "PREF_DONGLE_BLUETOOTH_ON_EXIT", "PREF_BLUETOOTH_KEEP_ENABLED");
		PhoneHost.screen(dongles.get().getWindow().getDecorView(), "phone_dongle");
		assertEquals("00:11:22:33:44:55", preferences.getString("PREF_DONGLE_BLUETOOTH_CONNECTION", null));
		assertEquals("DORIS dongle", bluetooth.findPreference("PREF_DONGLE_BLUETOOTH_CONNECTION").getSummary());
		assertEquals(main.get().getString(R.string.preference_bluetooth_keep_enabled),
				bluetooth.findPreference("PREF_DONGLE_BLUETOOTH_ON_EXIT").getSummary());
		// The list has two entries although only one device is bonded, so it holds one entry
		// beyond the paired devices.
		assertEquals(2, ((ListPreference) bluetooth.findPreference("PREF_DONGLE_BLUETOOTH_CONNECTION")).getEntries().length);
	}

	@Test
	public void withBluetoothOffTheDongleListWaitsForTheUserToTurnItOn() {
		// With the adapter off, opening the dongle settings asks the system to turn Bluetooth on
		// instead of listing devices.
		BluetoothAdapter.getDefaultAdapter().disable();
		final PreferenceFragment general = fragment(openPreferences(PhoneHost.start(MainActivity.class, null)));
		PhoneHost.choose(general, "PREF_DATA_SOURCE_CONFIGURE", null);
		final ActivityController<PreferencesActivity> dongles = PhoneHost.follow(general.getActivity());
		// The screen started the enable request for a result, which is answered below.
		final Intent request = shadowOf(dongles.get()).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// The device list stays disabled until Bluetooth is on.
		assertFalse(fragment(dongles).findPreference("PREF_DONGLE_BLUETOOTH_CONNECTION").isEnabled());
		// Answers the request as if the user declined; the screen then shows a toast that
		// Bluetooth is needed to see the device list.
		shadowOf(dongles.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(dongles.get().getString(R.string.toast_enable_bluetooth_to_see_devices_list), ShadowToast.getTextOfLatestToast());
		// Clears the started activities so that only a request made after the pause and resume
		// would be found.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		dongles.pause().resume();
		// Pausing and resuming the screen does not ask again after the user declined once.
		assertNull("asked once", shadowOf(dongles.get()).getNextStartedActivity());
	}

	@Test
	public void vibrateOnRestEndReachesTheWearable() {
		final ActivityController<MainActivity> main = PhoneHost.start(MainActivity.class, null);
		final PreferenceFragment general = fragment(openPreferences(main));
		// The vibrate entry is enabled without a watch or a data source being set up.
		assertTrue(general.findPreference("WEAR_PREF_VIBRATE_ON_REST_END").isEnabled());
		PhoneHost.choose(general, "WEAR_PREF_VIBRATE_ON_REST_END", null);

		// A second client on the data layer reads back what the phone side published.
		final GoogleApiClient watch = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
		watch.connect();
		// Lets the connection complete before the data items are requested.
		PhoneHost.run(Duration.ofMillis(100));
		final AtomicReference<Boolean> vibrate = new AtomicReference<>();
		// Looks through every data item for the one at the preferences path and keeps its vibrate
		// flag; the flag stays null if no such item exists.
		Wearable.DataApi.getDataItems(watch).setResultCallback(items -> {
			for (final DataItem item : items) {
				if ("/dds/prefs".equals(item.getUri().getPath())) {
					vibrate.set(DataMapItem.fromDataItem(item).getDataMap().getBoolean("WEAR_PREF_VIBRATE_ON_REST_END", false));
				}
			}
		});
		// Lets the result callback run before the flag is checked.
		PhoneHost.run(Duration.ofMillis(100));
		assertEquals(Boolean.TRUE, vibrate.get());
	}

	/**
	 * The fully qualified fragment class name expected in the "pref_frag" extra when the configure
	 * entry opens the demo settings.
	 */
	private static final String DemoPreferencesFragment_NAME = "se.galvilor.stoneridge.dds.android.fragment.DemoPreferencesFragment";

	/**
	 * Opens the preferences from the main screen's menu: clicks menu item 1, pauses and stops the
	 * main screen as leaving it would, and returns a controller for the activity it started.
	 */
	private static ActivityController<PreferencesActivity> openPreferences(final ActivityController<MainActivity> main) {
		PhoneHost.click(main.get(), 1);
		main.pause().stop();
		return PhoneHost.follow(main.get());
	}

	/**
	 * The preference screen shown by a PreferencesActivity, looked up in its R.id.root container;
	 * the cast fails if that container holds another fragment type.
	 */
	private static PreferenceFragment fragment(final ActivityController<PreferencesActivity> screen) {
		return (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.root);
	}

	/**
	 * Presses back and then moves the screen through pause, stop and destroy, since the controller
	 * does not end the activity by itself.
	 */
	private static void back(final ActivityController<PreferencesActivity> screen) {
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
	}
}
