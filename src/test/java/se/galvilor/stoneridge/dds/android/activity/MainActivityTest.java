/*
 * Works the main screen as a user would, mostly on the demo data source started by
 * PhoneHost.startDemo, with ServiceHost shadowing the services. Tests move the demo by seeking
 * rows or pressing the demo controls, let time pass with PhoneHost.run so posted work runs, and
 * read the screen, the action bar, menus and popups. Several tests also change the demo service's
 * model directly and call notifyObservers so the screen reacts to states the script does not
 * reach. @After closes PhoneHost between tests.
 */
package se.galvilor.stoneridge.dds.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ViewAnimator;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.start.PhoneHost;
import se.galvilor.stoneridge.start.ServiceHost;

/** The main screen's jobs on the demo data source, used as a user uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class, qualifiers = "w360dp-h640dp")
public class MainActivityTest {

	@After
	public void close() {
		PhoneHost.close();
	}

	@Test
	public void theFiveTabsAndThePagerFollowEachOther() {
		final MainActivity main = PhoneHost.startDemo().get();
		final ActionBar bar = main.getSupportActionBar();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.dds_pager);
		// Tabs and pager must follow each other both ways: selecting a tab moves the pager, and
		// moving the pager selects the tab.
		assertEquals(5, bar.getTabCount());
		bar.selectTab(bar.getTabAt(3));
		PhoneHost.run(Duration.ofMillis(500));
		assertEquals(3, pager.getCurrentItem());
		PhoneHost.screen(main.getWindow().getDecorView(), "phone_drive_overview");
		// Once demo data has arrived, the daily drive time shows a value instead of the "--:--"
		// placeholder.
		assertNotEquals("--:--", ((TextView) main.findViewById(R.id.dds_daily_drive_time)).getText().toString());
		pager.setCurrentItem(1);
		PhoneHost.run(Duration.ofMillis(500));
		assertEquals(1, bar.getSelectedNavigationIndex());
	}

	@Test
	public void turningThePhoneKeepsTheTabAndTheDemosPlace() {
		final ActivityController<MainActivity> controller = PhoneHost.startDemo();
		PhoneHost.seek(controller.get(), 10);
		// Captured before turning so it can be compared with the recreated activity's bar.
		final String progress = progress(controller.get());
		controller.get().getSupportActionBar().selectTab(controller.get().getSupportActionBar().getTabAt(3));
		final Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity, so from here on controller.get() returns the
		// new instance.
		controller.configurationChange(landscape);
		PhoneHost.run(Duration.ofMillis(500));
		final MainActivity turned = controller.get();
		assertEquals(3, turned.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(10, ((SeekBar) turned.findViewById(R.id.dds_seek_bar)).getProgress());
		// The new activity shows the same tab, seek position and progress bar, and playback goes
		// on past row 10.
		assertEquals(progress, progress(turned));
		turned.findViewById(R.id.dds_button_play_pause).performClick();
		PhoneHost.run(Duration.ofSeconds(3));
		assertTrue("plays on", ((SeekBar) turned.findViewById(R.id.dds_seek_bar)).getProgress() > 10);
	}

	@Test
	public void anUnavailableBreakShowsNoTimeAfterTurningThePhone() {
		final ActivityController<MainActivity> controller = PhoneHost.startDemo();
		// Step by step to where the day's driving leaves no break to take, only rests.
		for (int row = 0; row <= 13; row++) {
			PhoneHost.seek(controller.get(), row);
		}
		assertFalse(source().isBreakAvailable());
		final Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		controller.get().getSupportActionBar().selectTab(controller.get().getSupportActionBar().getTabAt(1));
		PhoneHost.run(Duration.ofMillis(500));
		// After turning, the break tab shows the placeholder instead of a time because no break is
		// available.
		assertEquals("--:--", ((TextView) controller.get().findViewById(R.id.dds_break_time)).getText().toString());
	}

	@Test
	public void aResolvedPlayServicesErrorAfterAPauseIsTakenUpOnResume() {
		final ActivityController<MainActivity> controller = PhoneHost.startDemo();
		controller.pause();
		// The request code is a private static of MainActivity, read through reflection; the
		// result arrives while the activity is paused and must be taken up on resume without the
		// activity finishing.
		controller.get().onActivityResult(ReflectionHelpers.<Integer>getStaticField(MainActivity.class, "REQUEST_RESOLVE_ERROR"),
				android.app.Activity.RESULT_OK, null);
		controller.resume();
		PhoneHost.run(Duration.ofMillis(500));
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void theStatusLineAsksForADongleUntilOneIsChosen() {
		// Started without the demo, so no dongle has been chosen yet.
		final MainActivity main = PhoneHost.start(MainActivity.class, null).get();
		PhoneHost.run(Duration.ofSeconds(3));
		assertEquals(main.getString(R.string.hint_select_dongle_in_preferences), main.getSupportActionBar().getSubtitle());
	}

	@Test
	public void demoControlsPlayPauseStepAndSeek() {
		final MainActivity main = PhoneHost.startDemo().get();
		final View controls = main.findViewById(R.id.dds_demo_controls);
		final SeekBar seekBar = (SeekBar) main.findViewById(R.id.dds_seek_bar);
		assertEquals(View.GONE, controls.getVisibility());
		// The first click on item 172 shows the controls with the seek bar hidden, the second
		// shows the seek bar too, and a third hides them all again.
		PhoneHost.click(main, 172);
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.GONE, seekBar.getVisibility());
		PhoneHost.click(main, 172);
		assertEquals(View.VISIBLE, seekBar.getVisibility());

		// This click pauses playback: after ten more seconds neither the subtitle nor the seek bar
		// has moved.
		main.findViewById(R.id.dds_button_play_pause).performClick();
		PhoneHost.run(Duration.ofSeconds(1));
		final CharSequence paused = main.getSupportActionBar().getSubtitle();
		final int step = seekBar.getProgress();
		PhoneHost.run(Duration.ofSeconds(10));
		assertEquals(paused, main.getSupportActionBar().getSubtitle());
		assertEquals(step, seekBar.getProgress());

		main.findViewById(R.id.dds_button_next).performClick();
		PhoneHost.run(Duration.ofSeconds(1));
		assertEquals(step + 1, seekBar.getProgress());
		main.findViewById(R.id.dds_button_end).performClick();
		PhoneHost.run(Duration.ofSeconds(1));
		// From the paused row, end lands 13 rows further on.
		assertEquals(step + 13, seekBar.getProgress());
		main.findViewById(R.id.dds_button_prev).performClick();
		// start is pressed right after prev, so the bar ends back on the row where playback was
		// paused.
		main.findViewById(R.id.dds_button_start).performClick();
		PhoneHost.run(Duration.ofSeconds(1));
		assertEquals(step, seekBar.getProgress());
		PhoneHost.seek(main, 27);
		assertEquals(27, seekBar.getProgress());
		assertEquals("04/25 00:45", main.getSupportActionBar().getSubtitle().toString());

		// Pressing play again resumes playback, which moves past row 27.
		main.findViewById(R.id.dds_button_play_pause).performClick();
		PhoneHost.run(Duration.ofSeconds(3));
		assertTrue(seekBar.getProgress() > 27);
		PhoneHost.click(main, 172);
		assertEquals(View.GONE, controls.getVisibility());
	}

	@Test
	public void aRestIsChosenByClickAndItsLengthByLongClick() {
		final MainActivity main = PhoneHost.startDemo().get();
		PhoneHost.seek(main, 10);
		final ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(2));
		PhoneHost.run(Duration.ofMillis(500));
		// At row 10 the current activity is a break, so the break overview's interactive view is
		// shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.dds_break_overview_interactive_view).getVisibility());

		final TextView current = (TextView) main.findViewById(R.id.dds_title_countdown);
		assertEquals(main.getString(R.string.current_activity_break_countdown), current.getText().toString());
		// Before the tachograph's next reading, which brings its own default choice.
		main.findViewById(R.id.dds_daily_rest_button).performClick();
		PhoneHost.run(Duration.ZERO);
		assertEquals(main.getString(R.string.current_activity_rest_countdown), current.getText().toString());
		// The choice is also stored in the default preferences under its type name.
		assertEquals("DAILY_REST", PreferenceManager.getDefaultSharedPreferences(main)
				.getString("PREF_USER_SELECTED_REST_TYPE", null));

		main.findViewById(R.id.dds_break_button).performLongClick();
		PhoneHost.run(Duration.ZERO);
		final AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		PhoneHost.screen(options.getWindow().getDecorView(), "phone_rest_durations");
		final int last = options.getListView().getCount() - 1;
		final String label = options.getListView().getItemAtPosition(last).toString();
		// Choosing the last duration in the list selects a break with that length.
		options.getListView().performItemClick(null, last, last);
		PhoneHost.run(Duration.ZERO);
		assertEquals("BREAK", PreferenceManager.getDefaultSharedPreferences(main)
				.getString("PREF_USER_SELECTED_REST_TYPE", null));
		// Stripping every non-digit from the label leaves the stored minutes; a label such as "45
		// min" would give "45".
		assertEquals(label.replaceAll("\\D", ""), String.valueOf(PreferenceManager.getDefaultSharedPreferences(main)
				.getInt("PREF_USER_SELECTED_REST_DURATION", 0)));
		PhoneHost.screen(main.getWindow().getDecorView(), "phone_rest_selection");
	}

	@Test
	public void aWarningShowsItsPopupAndMenuItem() {
		final MainActivity main = PhoneHost.startDemo().get();
		// Item 175 is on the menu only while the warning is active: it is absent at the start,
		// appears at row 8 with its popup, and is gone again at row 9.
		assertNull(PhoneHost.menu(main).findItem(175));
		PhoneHost.seek(main, 8);
		assertNotNull(PhoneHost.menu(main).findItem(175));
		assertEquals(Arrays.asList(main.getString(R.string.dds_warning_reaching_driving_time_limit)), PhoneHost.popups(main));
		// Clicking item 175 hides the popup, and clicking it again shows it once more.
		PhoneHost.click(main, 175);
		assertEquals(0, PhoneHost.popups(main).size());
		PhoneHost.click(main, 175);
		assertEquals(1, PhoneHost.popups(main).size());
		PhoneHost.seek(main, 9);
		assertNull(PhoneHost.menu(main).findItem(175));
	}

	@Test
	public void availabilityCountsAsBreakOnAnOlderTachograph() {
		final MainActivity main = PhoneHost.startDemo().get();
		PhoneHost.seek(main, 10);
		assertNull(PhoneHost.menu(main).findItem(176));
		final DomainModel source = source();
		// The model is changed directly: an older tachograph whose current activity is
		// AVAILABLE_BREAK, and notifyObservers with a zero-length run delivers it to the screen.
		source.setTachographVersion75(false);
		source.getCurrentDDSActivity().setDDSActivityType(DDSActivityType.AVAILABLE_BREAK);
		source.notifyObservers();
		PhoneHost.run(Duration.ZERO);
		assertNotNull(PhoneHost.menu(main).findItem(176));
		assertEquals(Arrays.asList(main.getString(R.string.poa_as_break)), PhoneHost.popups(main));
		// Clicking item 176 dismisses its popup.
		PhoneHost.click(main, 176);
		assertEquals(0, PhoneHost.popups(main).size());
	}

	@Test
	public void theWorkOverviewGivesWayToItsReasonWithoutTheWorkingTimeDirective() {
		final MainActivity main = PhoneHost.startDemo().get();
		PhoneHost.seek(main, 2);
		final View overview = main.findViewById(R.id.dds_work_overview_wrapper);
		final TextView message = (TextView) main.findViewById(R.id.dds_work_overview_not_available_message);
		assertEquals(View.VISIBLE, overview.getVisibility());
		final DomainModel source = source();
		// Turning the working-time directive off hides the overview and shows the reason instead.
		source.setWtdEnabled(false);
		source.notifyObservers();
		PhoneHost.run(Duration.ZERO);
		assertNotEquals(View.VISIBLE, overview.getVisibility());
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(main.getString(R.string.work_overview_not_available_no_wtd), message.getText().toString());
		// With the directive off and an older tachograph, the older-tachograph reason is shown
		// instead.
		source.setTachographVersion75(false);
		source.notifyObservers();
		PhoneHost.run(Duration.ZERO);
		assertEquals(main.getString(R.string.work_overview_not_available_old_tachograph), message.getText().toString());
		// Turning the directive back on brings the overview back even though the tachograph is
		// still the older one.
		source.setWtdEnabled(true);
		source.notifyObservers();
		PhoneHost.run(Duration.ZERO);
		assertEquals(View.VISIBLE, overview.getVisibility());
		assertNotEquals(View.VISIBLE, message.getVisibility());
	}

	@Test
	public void offlineModeShowsItsPopupAndTheBluetoothItemTogglesTheAdapter() {
		final MainActivity main = PhoneHost.startDemo().get();
		PhoneHost.seek(main, 2);
		assertNull(PhoneHost.menu(main).findItem(173));
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is enabled first so that item 174 can be seen turning it off.
		adapter.enable();
		final DomainModel source = source();
		// Offline mode adds item 173 and the offline popup.
		source.setOfflineMode(true);
		source.notifyObservers();
		PhoneHost.run(Duration.ZERO);
		assertNotNull(PhoneHost.menu(main).findItem(173));
		assertEquals(Arrays.asList(main.getString(R.string.offline_message)), PhoneHost.popups(main));
		PhoneHost.click(main, 174);
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void backAsksBeforeClosingAndThenAboutBluetooth() {
		final ActivityController<MainActivity> controller = PhoneHost.startDemo();
		final MainActivity main = controller.get();
		BluetoothAdapter.getDefaultAdapter().enable();
		main.onBackPressed();
		PhoneHost.run(Duration.ofMillis(100));
		// The first dialog confirms closing; its positive button opens a second, Bluetooth dialog,
		// and the activity does not finish until that one is answered too.
		final AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		PhoneHost.screen(exit.getWindow().getDecorView(), "phone_exit");
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PhoneHost.run(Duration.ofMillis(100));
		final AlertDialog bluetooth = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotEquals(exit, bluetooth);
		assertFalse(main.isFinishing());
		bluetooth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PhoneHost.run(Duration.ofMillis(100));
		// Confirming the Bluetooth dialog turns the adapter off and finishes the activity.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theBluetoothOnExitChoiceIsKeptWithoutAsking() {
		// With a stored on-exit choice, only the exit confirmation is asked; the adapter stays on
		// for KEEP_ENABLED and is turned off for AUTO_DISABLE.
		for (final String choice : new String[] { "PREF_BLUETOOTH_KEEP_ENABLED", "PREF_BLUETOOTH_AUTO_DISABLE" }) {
			final MainActivity main = mainWithChoice(choice);
			main.onBackPressed();
			PhoneHost.run(Duration.ofMillis(100));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			PhoneHost.run(Duration.ofMillis(100));
			assertTrue(main.isFinishing());
			assertEquals(choice.endsWith("KEEP_ENABLED"), BluetoothAdapter.getDefaultAdapter().isEnabled());
		}
	}

	/**
	 * The choice is written and the adapter enabled before the activity starts, so the exit path
	 * reads the stored choice and the adapter's end state shows what it did.
	 */
	private static MainActivity mainWithChoice(final String choice) {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("PREF_DONGLE_BLUETOOTH_ON_EXIT", choice).commit();
		BluetoothAdapter.getDefaultAdapter().enable();
		return PhoneHost.start(MainActivity.class, null).get();
	}

	/** The current activity's bar: which one, and how full. */
	private static String progress(final MainActivity main) {
		// Combines which bar the animator shows with how far it is filled; child 1 at 30 of 45
		// gives "1: 30/45".
		final ViewAnimator bars = (ViewAnimator) main.findViewById(R.id.dds_progress);
		final ProgressBar bar = (ProgressBar) bars.getCurrentView();
		return bars.getDisplayedChild() + ": " + bar.getProgress() + "/" + bar.getMax();
	}

	private static DomainModel source() {
		// The model the running demo service feeds, taken from its binder; tests change it and
		// then call notifyObservers to drive the screen.
		return ((DemoDataService.ServiceBinder) ServiceHost.get(DemoDataService.class).onBind(null)).getSourceDomainModel();
	}
}
