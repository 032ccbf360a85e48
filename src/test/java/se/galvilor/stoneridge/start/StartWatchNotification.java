package se.galvilor.stoneridge.start;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataLayer;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.RdiValuesProcessor;
import se.galvilor.stoneridge.dds.android.app.DDSNotification;
import se.galvilor.stoneridge.dds.android.app.DDSNotificationListenerService;
import se.galvilor.stoneridge.dds.android.app.DDSWearableListenerService;
import se.galvilor.stoneridge.dds.android.app.widget.CountDownView;
import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.wearable.WearablePreferences;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the watch's notification service as the phone's keep-alive does, and the countdown page
 * the notification shows; the app package runs on Robolectric's clock, so keep-alive expiry can
 * be reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp", instrumentedPackages = "se.galvilor.stoneridge.dds.android.app")
public class StartWatchNotification {
    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private ServiceController<DDSNotificationListenerService> service;

    @Before
    public void setUp() {
        DataLayer.reset();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The phone's keep-alive wakes the listener service, which starts the notification service.
        Robolectric.buildService(DDSWearableListenerService.class).create();
    }

    @After
    public void tearDown() {
        // The system destroys a stopped service; this one ends with the test.
        service.destroy();
        DataLayer.reset();
    }

    @Test
    public void notifiesOnStatusAndWarningChangesAndCancelsOnKeepAliveExpiry() throws Exception {
        WearPhone phone = new WearPhone();
        phone.play(5);
        startWatch();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("Drive", title(notifications.getNotification(0)));
        assertFalse(shadowOf(vibrator).isVibrating());

        // Half an hour of driving left: the phone warns.
        phone.play(3);
        assertEquals(context.getString(R.string.dds_warning_reaching_driving_time_limit), title(notifications.getNotification(0)));
        assertTrue(shadowOf(vibrator).isVibrating());

        DDSNotification page = Robolectric.buildActivity(DDSNotification.class).setup().get();
        shadowOf(getMainLooper()).idle();
        WearScreens.save(page.getWindow().getDecorView(), "watch_notification_countdown");
        assertEquals("Drive", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("00:30", ((CountDownView) page.findViewById(R.id.countdown)).getText());

        phone.play(2);
        assertEquals("Break", title(notifications.getNotification(0)));

        // The phone app closes; its keep-alive stops.
        phone.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, notifications.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, notifications.size());
    }

    @Test
    public void theWearablePreferenceReachesTheWatch() {
        // The phone processes a tachograph reading that warns of the daily rest; the watch
        // vibrates for that warning only when asked to.
        RdiValuesProcessor phone = new RdiValuesProcessor(context, new Handler(getMainLooper()));
        shadowOf(getMainLooper()).idle();
        RDIValues reading = new RDIValues();
        reading.setD1WSType(RDIValues.D1WS_DRIVE);
        reading.setTacho75(true);
        reading.setD1TRSCode(5);
        phone.onTachographDataUpdate(reading, Constants.VIRTUAL_TIME_START);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        startWatch();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(context.getString(R.string.dds_warning_daily_weekly_rest_pre_warning), title(notifications.getNotification(0)));
        assertFalse(shadowOf(vibrator).isVibrating());

        // The phone's preference screen saves the choice and sends it to the watch.
        WearablePreferences preferences = new WearablePreferences(PreferenceManager.getDefaultSharedPreferences(context));
        preferences.setVibrateOnRestFulfilled(true);
        GoogleApiClient preferencesClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        preferencesClient.connect();
        shadowOf(getMainLooper()).idle();
        preferences.sendToWearable(preferencesClient, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, notifications.size());

        reading.setD1TRSCode(6);
        phone.onTachographDataUpdate(reading, Constants.VIRTUAL_TIME_START + 60000);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        phone.dispose();
    }

    /** The notification service, as the listener service started it. */
    private void startWatch() {
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(DDSNotificationListenerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(DDSNotificationListenerService.class, started).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
