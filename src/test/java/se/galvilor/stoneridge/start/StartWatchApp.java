/*
 * Robolectric test that runs the phone demo and the watch app's MainActivity in one process, so
 * the watch shows the phone's state. start moves the demo to a given step and then opens the watch
 * with its own screen qualifiers. The tests step through the GridViewPager, saving and checking
 * each page, which they find by its fragment tag.
 */
package se.galvilor.stoneridge.start;

import android.content.Intent;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.app.MainActivity;
import se.galvilor.stoneridge.dds.android.app.fragments.CurrentActivityFragment;
import se.galvilor.stoneridge.dds.android.app.widget.CountDownView;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the phone app on its demo data from its launcher, then the watch app fed with its state;
 * saves each page under target/screens/ and follows a change of the phone's state.
 * The watch app package runs on Robolectric's clock, as in the other watch start commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class, qualifiers = "w360dp-h640dp", instrumentedPackages = "se.galvilor.stoneridge.dds.android.app")
public class StartWatchApp {
    /**
     * Pages in each pager row: one in row 0, three in rows 1 and 2, and two in row 3, so the loop
     * saves 9 pictures, with names such as watch_app_12 for row 1, column 2.
     */
    private static final int[] COLUMNS = {1, 3, 3, 2};

    /**
     * The phone's MainActivity is written out in full because the watch's MainActivity is the one
     * imported.
     */
    private ActivityController<se.galvilor.stoneridge.dds.android.activity.MainActivity> phone;
    private MainActivity watch;
    private GridViewPager pager;

    @After
    public void tearDown() {
        PhoneHost.close();
    }

    /** Starts the phone's demo, then the watch with the given screen. */
    private void start(String watchScreen) {
        phone = PhoneHost.startDemo();
        // The driver drags the demo to its tenth step: 15 min into the break after 4.5 h of driving.
        PhoneHost.seek(phone.get(), 10);
        // The watch has a screen of its own.
        RuntimeEnvironment.setQualifiers(watchScreen);
        watch = PhoneHost.start(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        pager = watch.findViewById(R.id.pager);
    }

    @Test
    public void showsThePhoneStateOnItsPagesAndFollowsIt() throws Exception {
        start("w240dp-h240dp");
        for (int row = 0; row < COLUMNS.length; row++) {
            for (int column = 0; column < COLUMNS[row]; column++) {
                pager.setCurrentItem(row, column);
                // Idling lets the pager attach the page and lay it out before the decor view is
                // saved.
                shadowOf(getMainLooper()).idle();
                WearScreens.save(watch.getWindow().getDecorView(), "watch_app_" + row + column);
            }
        }
        // Kept across the seek below, so the later title check needs this same view to be updated
        // in place.
        View current = page(0, 0);
        assertEquals("Break", text(current, R.id.rect_title));
        assertEquals("00:30", ((CountDownView) current.findViewById(R.id.countdown)).getText());
        assertEquals("00:00", text(page(1, 0), R.id.countdown));
        assertEquals("04:30", text(page(1, 1), R.id.countdown));
        assertEquals("35:30", text(page(1, 2), R.id.countdown));
        assertEquals("Break", text(page(2, 0), R.id.rect_title));
        assertEquals(View.VISIBLE, page(2, 0).findViewById(R.id.countdown_large).getVisibility());
        // The page in row 3, column 0 keeps its version_7_4 view hidden.
        assertEquals(View.GONE, page(3, 0).findViewById(R.id.version_7_4).getVisibility());

        // Five steps later the driver is back at the wheel.
        PhoneHost.seek(phone.get(), 15);
        pager.setCurrentItem(1, 0);
        // Idled so that the new state has reached the pages before they are saved and read.
        shadowOf(getMainLooper()).idle();
        WearScreens.save(watch.getWindow().getDecorView(), "watch_app_driving_again");
        assertEquals("Drive", text(current, R.id.rect_title));
        assertEquals("03:00", text(page(1, 0), R.id.countdown));
        assertEquals("Next break", text(page(2, 0), R.id.rect_title));
    }

    @Test
    public void aCurrentActivityThatTurnsUnknownIsShownAsUnknown() throws Exception {
        start("w240dp-h240dp");
        // Fresh data whose current activity status is unknown (0).
        WearableDdsData unknown = new WearableDdsData();
        // Only the timestamp is set, to now, so the data is fresh while its activity status keeps
        // its default.
        unknown.setTimeStamp(System.currentTimeMillis());
        ((CurrentActivityFragment) watch.getFragmentManager().findFragmentByTag("page:0:0")).onDdsDataUpdated(unknown);
        shadowOf(getMainLooper()).idle();
        assertEquals(CurrentActivityFragment.UNDEFINED_ACTIVITY, text(page(0, 0), R.id.rect_title));
    }

    @Test
    public void usesTheRoundLayoutsOnARoundWatch() throws Exception {
        // The round qualifier makes the pages use the round layouts, whose title view is
        // round_title.
        start("w240dp-h240dp-round");
        WearScreens.save(watch.getWindow().getDecorView(), "watch_app_round");
        assertEquals("Break", text(page(0, 0), R.id.round_title));
    }

    private View page(int row, int column) {
        // Pager fragments are tagged page:row:column, so page 1, column 2 is found as page:1:2.
        return watch.getFragmentManager().findFragmentByTag("page:" + row + ":" + column).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
