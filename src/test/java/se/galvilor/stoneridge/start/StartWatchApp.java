package se.galvilor.stoneridge.start;

import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import com.google.android.gms.wearable.DataLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.app.MainActivity;
import se.galvilor.stoneridge.dds.android.app.widget.CountDownView;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the watch app fed with the phone's state, saves each page under target/screens/ and
 * follows a change of the phone's state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp", application = android.app.Application.class)
public class StartWatchApp {
    private static final int[] COLUMNS = {1, 3, 3, 2};

    private WearPhone phone;
    private MainActivity watch;
    private GridViewPager pager;

    @Before
    public void setUp() {
        DataLayer.reset();
        phone = new WearPhone();
        watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        pager = watch.findViewById(R.id.pager);
    }

    @Test
    public void showsThePhoneStateOnItsPagesAndFollowsIt() throws Exception {
        for (int row = 0; row < COLUMNS.length; row++) {
            for (int column = 0; column < COLUMNS[row]; column++) {
                pager.setCurrentItem(row, column);
                shadowOf(getMainLooper()).idle();
                WearScreens.save(watch.getWindow().getDecorView(), "watch_app_" + row + column);
            }
        }
        View current = page(0, 0);
        assertEquals("Drive", text(current, R.id.rect_title));
        assertEquals("01:35", ((CountDownView) current.findViewById(R.id.countdown)).getText());
        assertEquals("02:55", text(page(1, 0), R.id.countdown));
        assertEquals("33:20", text(page(1, 2), R.id.countdown));
        assertEquals("Next break", text(page(2, 0), R.id.rect_title));
        assertEquals("00:45", text(page(2, 0), R.id.countdown));
        assertEquals("45:00", text(page(2, 2), R.id.countdown));
        // Work figures need a 7.5 tachograph; this one is 7.4.
        assertEquals("--:--", text(page(3, 0), R.id.countdown));
        assertEquals(View.VISIBLE, page(3, 0).findViewById(R.id.version_7_4).getVisibility());

        // The driver takes the break.
        long now = phone.model.getCurrentDDSTime().getTime();
        WearPhone.set(phone.model.getCurrentDDSActivity(), DDSActivityType.BREAK, now, now + 45 * WearPhone.MINUTE);
        WearPhone.set(phone.model.getNearestBreakActivity(), DDSActivityType.BREAK, now, now + 45 * WearPhone.MINUTE);
        phone.model.setCurrentDDSTime(new Date(now + 15 * WearPhone.MINUTE));
        phone.model.setTachographVersion75(true);
        phone.sync();
        pager.setCurrentItem(2, 0);
        shadowOf(getMainLooper()).idle();
        WearScreens.save(watch.getWindow().getDecorView(), "watch_app_on_break");
        assertEquals("Break", text(current, R.id.rect_title));
        assertEquals("00:30", ((CountDownView) current.findViewById(R.id.countdown)).getText());
        assertEquals("Break", text(page(2, 0), R.id.rect_title));
        assertEquals(View.VISIBLE, page(2, 0).findViewById(R.id.countdown_large).getVisibility());
        assertEquals("03:20", text(page(3, 0), R.id.countdown));
    }

    @Test
    @Config(qualifiers = "w240dp-h240dp-round")
    public void usesTheRoundLayoutsOnARoundWatch() throws Exception {
        WearScreens.save(watch.getWindow().getDecorView(), "watch_app_round");
        assertEquals("Drive", text(page(0, 0), R.id.round_title));
    }

    private View page(int row, int column) {
        return watch.getFragmentManager().findFragmentByTag("page:" + row + ":" + column).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
