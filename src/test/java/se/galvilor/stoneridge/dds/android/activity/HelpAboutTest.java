package se.galvilor.stoneridge.dds.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.start.PhoneHost;
import se.galvilor.stoneridge.start.ServiceHost;

/** Help and About, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class, qualifiers = "w360dp-h640dp")
public class HelpAboutTest {

	@After
	public void close() {
		PhoneHost.close();
	}

	@Test
	public void helpShowsAPageForEachOfTheFiveTabs() {
		final ActivityController<MainActivity> main = PhoneHost.start(MainActivity.class, null);
		// Item 2 of the main screen's menu opens Help, whose activity follow picks up.
		PhoneHost.click(main.get(), 2);
		final HelpActivity help = PhoneHost.<HelpActivity>follow(main.get()).get();
		final ActionBar bar = help.getSupportActionBar();
		final ViewPager pager = (ViewPager) help.findViewById(R.id.dds_pager);
		// The help pages in tab order; tab i must load the page of the same index.
		final String[] pages = { "daily_overview", "detailed_view", "break_overview", "drive_overview", "work_overview" };
		assertEquals(pages.length, bar.getTabCount());
		for (int i = 0; i < pages.length; i++) {
			bar.selectTab(bar.getTabAt(i));
			// Gives the pager 100 ms to follow the selected tab.
			PhoneHost.run(Duration.ofMillis(100));
			assertEquals(i, pager.getCurrentItem());
			// instantiateItem hands back the fragment for page i, whose view is the WebView that
			// holds the page.
			final WebView page = (WebView) ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
			assertEquals("file:///android_asset/en/help/" + pages[i] + ".html", shadowOf(page).getLastLoadedUrl());
		}
	}

	@Test
	public void aboutShowsVersionAndCopyrightAndMailsTheLog() throws Exception {
		final ActivityController<MainActivity> main = PhoneHost.start(MainActivity.class, null);
		PhoneHost.click(main.get(), 3);
		final AboutActivity about = PhoneHost.<AboutActivity>follow(main.get()).get();
		PhoneHost.screen(about.getWindow().getDecorView(), "phone_about");
		assertEquals(about.getString(R.string.app_name) + ", v.1.0", ((TextView) about.findViewById(R.id.dds_version)).getText());
		assertTrue(((TextView) about.findViewById(R.id.dds_copyright_line_1)).getText().toString()
				.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

		// Item 1 of About's menu mails the log; while external storage is not mounted it shows a
		// toast and starts nothing.
		PhoneHost.click(about, 1);
		assertEquals("Cannot access external storage.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(about).getNextStartedActivity());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhoneHost.click(about, 1);
		final Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SEND intent, and the log's content URI arrives in that intent's
		// stream extra.
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		final Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("se.galvilor.stoneridge.dds.android.fileprovider", log.getAuthority());
		assertEquals("logs", log.getPathSegments().get(0));
		// The URI's last segment names the file in the app's external files directory, so the log
		// can be opened from there.
		final File file = new File(about.getExternalFilesDir(null), log.getLastPathSegment());
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
			final ZipEntry entry = zip.getNextEntry();
			// The file is a zip whose first entry is the .log file.
			assertTrue(entry.getName(), entry.getName().endsWith(".log"));
		}
	}
}
