/*
 * Robolectric tests of the watch's notifications with the phone running in the same process. The
 * listener service built in setUp is what the phone's messages reach. Each test steps the phone,
 * with the demo or with a hand-made tachograph reading, then reads the title of notification 0 and
 * the last vibration pattern. The order matters: the phone and its messages come first, the
 * watch's own screens and timed expiry after them.
 */
package se.galvilor.stoneridge.start;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.RdiValuesProcessor;
import se.galvilor.stoneridge.dds.android.activity.MainActivity;
import se.galvilor.stoneridge.dds.android.activity.PreferencesActivity;
import se.galvilor.stoneridge.dds.android.app.DDSNotification;
import se.galvilor.stoneridge.dds.android.app.DDSWearableListenerService;
import se.galvilor.stoneridge.dds.android.app.widget.CountDownView;
import se.galvilor.stoneridge.dds.android.model.RDIValues;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch's notification, started by the phone's keep-alive through the watch's listener
 * service, and the countdown page it shows; the phone runs its demo, or a tachograph reading
 * with a rest warning. The watch app package runs on Robolectric's clock, so that keep-alive
 * expiry can be reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class, qualifiers = "w360dp-h640dp", instrumentedPackages = "se.galvilor.stoneridge.dds.android.app")
public class StartWatchNotification {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this vibrator gives null as its pattern until something vibrates.
     */
    private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    private ShadowNotificationManager notifications;
    private ServiceController<DDSWearableListenerService> listener;

    @Before
    public void setUp() {
        // The shadow counts the notifications now posted and hands them out by index.
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Play services runs the watch's listener service for the phone's messages.
        listener = Robolectric.buildService(DDSWearableListenerService.class).create();
    }

    @After
    public void tearDown() {
        // The listener is destroyed before the phone closes.
        listener.destroy();
        PhoneHost.close();
    }

    @Test
    public void notifiesOnStatusAndWarningChangesAndCancelsOnKeepAliveExpiry() throws Exception {
        ActivityController<MainActivity> phone = PhoneHost.startDemo();
        // An hour of driving left.
        PhoneHost.seek(phone.get(), 7);
        assertEquals("Drive", title());
        // A plain status change posts a notification but does not vibrate.
        assertNull(shadowOf(vibrator).getPattern());

        // Half an hour left: the phone warns.
        PhoneHost.seek(phone.get(), 8);
        assertEquals(context.getString(R.string.dds_warning_reaching_driving_time_limit), title());
        // Android's vibration pattern: no delay, 150 ms on, 50 ms off, then 150 ms on.
        assertArrayEquals(new long[] {0, 150, 50, 150}, shadowOf(vibrator).getPattern());

        // The qualifiers change only after the phone has run, so the notification page inflates on
        // the watch's screen.
        RuntimeEnvironment.setQualifiers("w240dp-h240dp");
        DDSNotification page = PhoneHost.start(DDSNotification.class, new Intent()).get();
        WearScreens.save(page.getWindow().getDecorView(), "watch_notification_countdown");
        assertEquals("Drive", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("00:30", ((CountDownView) page.findViewById(R.id.countdown)).getText());

        PhoneHost.seek(phone.get(), 10);
        assertEquals("Break", title());

        // The phone's data service stops, and with it the keep-alive.
        context.stopService(new Intent(context, DemoDataService.class));
        PhoneHost.run(Duration.ofSeconds(10));
        assertEquals(1, notifications.size());
        PhoneHost.run(Duration.ofSeconds(6));
        // The notification is still there 10 s after the stop and gone 6 s later, so it expires
        // between 10 and 16 s.
        assertEquals(0, notifications.size());
    }

    @Test
    public void theWearablePreferenceReachesTheWatch() {
        // The phone processes a tachograph reading that warns of the daily rest; the watch
        // vibrates for that warning only when asked to.
        RdiValuesProcessor phone = new RdiValuesProcessor(context, new Handler(getMainLooper()));
        PhoneHost.run(Duration.ofSeconds(1));
        RDIValues reading = new RDIValues();
        reading.setD1WSType(RDIValues.D1WS_DRIVE);
        reading.setTacho75(true);
        reading.setD1TRSCode(5);
        // A reading taken at the virtual start time.
        phone.onTachographDataUpdate(reading, Constants.VIRTUAL_TIME_START);
        PhoneHost.run(Duration.ofSeconds(5));
        assertEquals(context.getString(R.string.dds_warning_daily_weekly_rest_pre_warning), title());
        // The option is still off, so this warning arrives without vibration.
        assertNull(shadowOf(vibrator).getPattern());

        // The driver ticks the wearable option in the phone's preferences.
        PreferencesActivity preferences = PhoneHost.start(PreferencesActivity.class, new Intent()).get();
        PhoneHost.run(Duration.ofSeconds(1));
        PhoneHost.choose((PreferenceFragment) preferences.getFragmentManager().findFragmentById(R.id.root),
                "WEAR_PREF_VIBRATE_ON_REST_END", null);
        assertEquals(1, notifications.size());

        reading.setD1TRSCode(6);
        // The same reading with a new code, one minute (60000 ms) later.
        phone.onTachographDataUpdate(reading, Constants.VIRTUAL_TIME_START + 60000);
        PhoneHost.run(Duration.ofSeconds(1));
        assertArrayEquals(new long[] {0, 150, 50, 150}, shadowOf(vibrator).getPattern());
        // The processor is disposed at the end, after its last result has been checked.
        phone.dispose();
    }

    private String title() {
        // Index 0 is the first notification the manager holds; the title comes from its
        // EXTRA_TITLE extra.
        Notification notification = notifications.getNotification(0);
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
