/*
 * Robolectric test that runs the phone app's demo on a 360 by 640 dp screen, with ServiceHost in
 * place of the context so that the demo's data service really starts, and then checks what the
 * main screen shows.
 */
package se.galvilor.stoneridge.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.activity.MainActivity;

/**
 * Starts the phone app from its launcher as a user does: accepts the EULA by its button, chooses the
 * demo data source in the preferences, lets the demo run for two minutes, and saves the main screen
 * as target/screens/phone_demo.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class, qualifiers = "w360dp-h640dp")
public class StartPhoneDemo {

	@After
	public void close() {
		// Runs after every test, even a failed one, so that nothing is left open for the next
		// test.
		PhoneHost.close();
	}

	@Test
	public void startsBehindTheEulaAndRunsTheDemo() {
		final ActivityController<MainActivity> main = PhoneHost.startDemo();
		PhoneHost.run(Duration.ofMinutes(2));
		// Saved before the asserts, so the picture exists even when one of them fails.
		PhoneHost.screen(main.get().getWindow().getDecorView(), "phone_demo");

		final CharSequence clock = main.get().getSupportActionBar().getSubtitle();
		// The subtitle must be two digits, a slash, two digits, a space, then two digits, a colon
		// and two digits.
		assertTrue("demo clock: " + clock, String.valueOf(clock).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		final TextView next = (TextView) main.get().findViewById(R.id.dds_next_activity_label_time_until);
		assertTrue(next.getText().toString(), next.getText().toString().startsWith("Time until "));
		// The action bar must hold exactly five tabs.
		assertEquals(5, main.get().getSupportActionBar().getTabCount());
	}
}
