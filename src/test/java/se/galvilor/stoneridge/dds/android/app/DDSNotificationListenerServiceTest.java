/*
 * Checks that DDSNotificationListenerService.getCountdownName returns, for each status code from 0
 * to 9, the countdown name string expected for it.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.galvilor.stoneridge.dds.android.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DDSNotificationListenerServiceTest {

    @Test
    public void eachStatusNamesItsCountdown() {
        Context context = RuntimeEnvironment.getApplication();
        // Indexed by status code: 0 gives the unknown name, 1, 2 and 5 the drive countdown, 3 the
        // break countdown, 4, 7 and 9 the rest countdown, and 6 and 8 the ferry work and drive
        // countdown.
        int[] names = {
                R.string.unknown_countdown,
                R.string.cart_drive_countdown, R.string.cart_drive_countdown, R.string.cart_break_countdown,
                R.string.cart_rest_countdown, R.string.cart_drive_countdown, R.string.card_ferry_work_drive_countdown,
                R.string.cart_rest_countdown, R.string.card_ferry_work_drive_countdown, R.string.cart_rest_countdown};
        for (int status = 0; status < names.length; status++) {
            // The message names the failing status code.
            assertEquals("status " + status, context.getString(names[status]),
                    DDSNotificationListenerService.getCountdownName(context, status));
        }
    }
}
