/*
 * Drives the phone app under Robolectric as the system and the user would. start and launch build
 * activities from intents, follow starts whichever activity another one requested, and click and
 * choose work menus and preferences. run advances the main looper one second at a time and drains
 * the app's other loopers after each step. Every started controller goes into one static list: the
 * first start in an empty list clears the app's leftover statics, and close destroys everything
 * listed and resets the hosts, the data layer and the broadcast manager. Without close the list
 * stays non-empty, and the next test's start skips that reset.
 */
package se.galvilor.stoneridge.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.wearable.DataLayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.DorisDataService;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.DDSAppliationController;
import se.galvilor.stoneridge.dds.android.activity.MainActivity;
import se.galvilor.stoneridge.dds.android.activity.PreferencesActivity;
import se.galvilor.stoneridge.dds.android.activity.SplashActivity;

/**
 * The host's part in starting the phone app under Robolectric: the launcher intent, the activity
 * that the app starts next, the passing of time, and a picture of a window.
 */
public final class PhoneHost {

	/**
	 * Every activity built through start, in order; when it is empty, the next start begins a new
	 * process.
	 */
	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	private PhoneHost() {
	}

	/** Ends the app as the system ends its process: every activity destroyed, every service stopped. */
	public static void close() {
		ServiceHost.forgetBindings();
		for (final ActivityController<? extends Activity> activity : activities) {
			// Activities a test has already destroyed are skipped, so their controllers are not
			// driven through destroy twice.
			if (!activity.get().isDestroyed()) {
				activity.get().finish();
				activity.pause().stop().destroy();
			}
		}
		activities.clear();
		// One second lets work posted during teardown run before the hosts are reset.
		run(Duration.ofSeconds(1));
		ServiceHost.reset();
		DataLayer.reset();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The process ends: its LocalBroadcastManager, bound to this test's application and main
		// looper, goes with it.
		try {
			// With the static instance cleared, the next getInstance builds a manager for the next
			// test's application.
			final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new process starts without the statics that another test's app left behind: the controller
	 * singleton and the services' running flags.
	 */
	private static void freshProcess() {
		try {
			set(DDSAppliationController.class, "singleton", null);
			set(DemoDataService.class, "serviceRunning", false);
			set(DorisDataService.class, "serviceRunning", false);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes a private static field; null stands as the instance because the field is static.
	 */
	private static void set(final Class<?> type, final String name, final Object value) throws ReflectiveOperationException {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Builds and starts an activity as the system does for the given intent. */
	public static <T extends Activity> ActivityController<T> start(final Class<T> type, final Intent intent) {
		// An empty list means this process has no activity yet, so stale statics are cleared
		// first.
		if (activities.isEmpty()) {
			freshProcess();
		}
		// As on Android, unbinding tells the client nothing.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		// setup runs the activity through create, start, resume and visible.
		final ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
		activities.add(activity);
		// 100 ms lets whatever onCreate and onResume posted run before the caller looks at the
		// activity.
		run(Duration.ofMillis(100));
		return activity;
	}

	/** Starts the app as the launcher does. */
	public static ActivityController<SplashActivity> launch() {
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return start(SplashActivity.class, intent);
	}

	/**
	 * Starts the app from the launcher, accepts the EULA by its button, chooses the demo data source
	 * in the preferences and goes back to the main screen, where the demo runs.
	 */
	public static ActivityController<MainActivity> startDemo() {
		final ActivityController<SplashActivity> splash = launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(Duration.ofMillis(100));
		final ActivityController<MainActivity> main = follow(splash.get());
		// Item 1 makes main start the preferences activity that is followed below.
		click(main.get(), 1);
		// Paused and stopped as when another activity covers it.
		main.pause().stop();
		final ActivityController<PreferencesActivity> preferences = follow(main.get());
		choose((PreferenceFragment) preferences.get().getFragmentManager().findFragmentById(R.id.root), "PREF_DATA_SOURCE",
				"DATA_SOURCE_DEMO");
		preferences.get().finish();
		preferences.pause().stop().destroy();
		// Brought back as after returning from the preferences; three seconds let the demo start
		// producing data.
		main.restart().resume();
		run(Duration.ofSeconds(3));
		return main;
	}

	/** Opens the demo controls, pauses the demo and drags the seek bar to the given step. */
	public static void seek(final Activity main, final int step) {
		final SeekBar seekBar = (SeekBar) main.findViewById(R.id.dds_seek_bar);
		// The clicks and the play/pause press run only while the controls are hidden, so a second
		// seek does not toggle the pause back.
		if (main.findViewById(R.id.dds_demo_controls).getVisibility() != View.VISIBLE) {
			click(main, 172);
			click(main, 172);
			main.findViewById(R.id.dds_button_play_pause).performClick();
			run(Duration.ofSeconds(1));
		}
		// The listener is called directly with fromUser true, as a drag reports it; two seconds
		// let the app move to that step.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, step, true);
		run(Duration.ofSeconds(2));
	}

	/** Starts the activity that the given one asked for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> follow(final Activity from) {
		// getNextStartedActivity removes the intent it returns, so each request can be followed
		// only once.
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		try {
			// The class comes from the intent's component, so the request must name an explicit
			// class.
			final Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return start(type, intent);
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The options menu as the activity and its fragments build it when the user opens it. */
	public static Menu menu(final Activity activity) {
		final MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Prepared after it is created, in the framework's order, so items that depend on state
		// show as the user would see them.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks a menu item as the user does. */
	public static void click(final Activity activity, final int itemId) {
		final MenuItem item = menu(activity).findItem(itemId);
		assertNotNull("no menu item " + itemId, item);
		// Delivered through onMenuItemSelected as the framework does, then 100 ms for the result
		// to run.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		run(Duration.ofMillis(100));
	}

	/** Taps a preference in a preference screen and, for a list, picks the entry with the given value. */
	public static void choose(final PreferenceFragment fragment, final String key, final String value) {
		final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		final Preference preference = fragment.findPreference(key);
		// The row is found by identity in the list adapter and clicked; with no match nothing is
		// clicked, and the dialog lookup below then fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		run(Duration.ofMillis(100));
		// A null value only taps the preference; otherwise the latest dialog is the list dialog,
		// and the row at the value's index is clicked.
		if (value != null) {
			final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			final int index = ((ListPreference) preference).findIndexOfValue(value);
			dialog.getListView().performItemClick(null, index, index);
			run(Duration.ofMillis(100));
		}
	}

	/** Lets the given app time pass, a second at a time. */
	public static void run(final Duration time) {
		// Steps of one second, the last one shorter: 2500 ms idles 1000, 1000 and 500, draining
		// the other loopers after each step.
		for (long left = time.toMillis(); left > 0; left -= 1000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, left)));
			idleAll();
		}
		// One more drain, which also covers a zero duration, when the loop never runs.
		idleAll();
	}

	/** The text of each popup that shows over the activity's window. */
	public static List<String> popups(final Activity activity) {
		final List<String> texts = new ArrayList<>();
		for (final View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			// Popups are found by their decor view's class name; the text comes from the leaf
			// reached by taking the first child at each level.
			if (view.getClass().getName().endsWith("PopupDecorView")) {
				View content = view;
				while (content instanceof ViewGroup) {
					content = ((ViewGroup) content).getChildAt(0);
				}
				texts.add(((TextView) content).getText().toString());
			}
		}
		return texts;
	}

	/** Lets the app's threads finish what they have due, then the main thread what they posted. */
	private static void idleAll() {
		// A change travels from thread to thread (UI, controller, service and back), a pass each.
		for (int pass = 0; pass < 4; pass++) {
			for (final Looper looper : ShadowLooper.getAllLoopers()) {
				// Only living loopers other than the main one are idled here; the main looper
				// follows them, so what they posted runs within the same pass.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Draws a window's view into target/screens/NAME.png and returns the picture. */
	public static Bitmap screen(final View window, final String name) {
		final View root = window.getRootView();
		// Sized to the root view, so the window must be laid out first; createBitmap throws when
		// either size is zero.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/screens/" + name + ".png");
		// Creates target/screens when needed; a second call with the same name overwrites the
		// file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
		return bitmap;
	}
}
