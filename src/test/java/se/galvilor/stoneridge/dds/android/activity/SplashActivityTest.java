/*
 * Checks the licence gate that SplashActivity puts in front of the app, launched through
 * PhoneHost. A first launch shows an AlertDialog with a WebView holding the licence page.
 * Rejecting it finishes the splash without starting anything, and accepting it removes the dialog
 * fragment, after which later launches skip the dialog and start MainActivity after a delay.
 * Raising the package's versionCode brings the dialog back, so the acceptance is tied to the
 * installed version.
 */
package se.galvilor.stoneridge.dds.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.galvilor.stoneridge.dds.android.fragment.EulaDialogFragment;
import se.galvilor.stoneridge.start.PhoneHost;
import se.galvilor.stoneridge.start.ServiceHost;

/** The EULA gate in front of the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class, qualifiers = "w360dp-h640dp")
public class SplashActivityTest {

	/**
	 * Runs after every test, a failed one included, so that PhoneHost.close always runs before the
	 * next test starts.
	 */
	@After
	public void close() {
		PhoneHost.close();
	}

	@Test
	public void rejectingTheEulaClosesTheApp() {
		final SplashActivity splash = PhoneHost.launch().get();
		final AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's WebView has loaded the English licence page from the app's assets.
		assertEquals("file:///android_asset/en/eula.html", shadowOf(webView(eula.getWindow().getDecorView())).getLastLoadedUrl());
		PhoneHost.screen(eula.getWindow().getDecorView(), "phone_eula");
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs two seconds so that a delayed start of another activity would have happened before
		// the checks.
		PhoneHost.run(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void anAcceptedEulaIsNotAskedAgainUntilTheVersionChanges() {
		final SplashActivity first = PhoneHost.launch().get();
		// The licence dialog fragment is found by the tag the splash adds it under.
		final EulaDialogFragment fragment = (EulaDialogFragment) first.getSupportFragmentManager().findFragmentByTag("EULA_FRAGMENT");
		final DialogInterface.OnClickListener splashListener = fragment.getOnClickListener();
		final List<Integer> heard = new ArrayList<>();
		// Wraps the splash's own listener so every button that reaches it is recorded and then
		// passed on unchanged.
		fragment.setOnClickListener((dialog, which) -> {
			heard.add(which);
			splashListener.onClick(dialog, which);
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PhoneHost.run(Duration.ofMillis(100));
		// Only the positive button reaches the splash, and only once.
		assertEquals("the splash hears the acceptance alone", Collections.singletonList(DialogInterface.BUTTON_POSITIVE), heard);
		// Accepting removes the dialog fragment from the splash.
		assertNull(first.getSupportFragmentManager().findFragmentByTag("EULA_FRAGMENT"));
		PhoneHost.close();

		// Clears the dialog from the first launch, so that a null latest dialog below means the
		// second launch showed none.
		ShadowDialog.reset();
		final SplashActivity again = PhoneHost.launch().get();
		assertNull(ShadowDialog.getLatestDialog());
		PhoneHost.screen(again.getWindow().getDecorView(), "phone_splash");
		// The splash waits before starting MainActivity; 1.5 seconds of run is enough for that
		// start to happen.
		PhoneHost.run(Duration.ofMillis(1500));
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		PhoneHost.close();

		final ActivityController<SplashActivity> left = PhoneHost.launch();
		// Pressing back on the splash and destroying it before the delay ends means MainActivity
		// is never started, even after two more seconds.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		PhoneHost.run(Duration.ofSeconds(2));
		assertNull("back on the splash leaves the app", shadowOf(left.get()).getNextStartedActivity());
		PhoneHost.close();

		// Raises the installed package's versionCode, after which the next launch shows the
		// licence dialog again.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
		PhoneHost.launch();
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Depth-first search for the first WebView at or under the given view; returns null when none
	 * is found. The loop condition also stops at once for a view that is not a ViewGroup.
	 */
	private static WebView webView(final View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
