/*
 * Tests DdsWearableClient, the watch side of the data layer, against a phone-side client on the
 * same data layer. The phone publishes a serialized WearableDdsData record at "/sr-dds" and sends
 * keep-alive messages to "/sr-dds/alive". Each client reports updates through its listener, and
 * the tests read the last one, either the record or WearableDdsData.NULL. All timing runs on the
 * main looper's clock, which idleFor moves forward, so expiry of keep-alives and stored records is
 * reached without waiting. DataLayer is reset before and after each test so no items or peer state
 * carry over.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataLayer;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsDataBinaryWriter;
import se.galvilor.stoneridge.dds.android.wearable.WearablePreferences;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch's client of the data layer; the app package runs on Robolectric's clock so that
 * keep-alive expiry can be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "se.galvilor.stoneridge.dds.android.app")
public class DdsWearableClientTest {
    /**
     * The phone-side client used to put data items and send keep-alive messages.
     */
    private GoogleApiClient phone;
    /**
     * Serialized record of exactly WearableDdsData.SERIALIZED_SIZE bytes, filled in setUp and
     * published by put.
     */
    private final byte[] record = new byte[WearableDdsData.SERIALIZED_SIZE];

    @After
    public void tearDown() {
        // Nothing of this test stays in the data layer for the next one.
        DataLayer.reset();
    }

    @Before
    public void setUp() {
        // Resets the data layer before the phone client connects, so the connection starts from an
        // empty layer.
        DataLayer.reset();
        phone = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        phone.connect();
        idle();
        WearableDdsData data = new WearableDdsData();
        // Status 2 marks the record, so any update read back as status 2 came from this record and
        // not from NULL.
        data.setCurrentActivityStatus(2);
        new WearableDdsDataBinaryWriter().write(data, record);
    }

    @Test
    public void keepAliveExpiryAfter11SecondsBlanksEveryClient() {
        // Two clients listen to the same data, so expiry must blank both of them.
        List<WearableDdsData> first = start();
        List<WearableDdsData> second = start();
        put();
        keepAlive();
        // Each keep-alive is followed by ten seconds; ten seconds after the second one both
        // clients still show the record.
        idleFor(10);
        keepAlive();
        idleFor(10);
        assertEquals(2, last(first).getCurrentActivityStatus());
        assertEquals(2, last(second).getCurrentActivityStatus());
        // Five more seconds, fifteen in all since the last keep-alive, go past the expiry and both
        // clients turn to NULL.
        idleFor(5);
        assertSame(WearableDdsData.NULL, last(first));
        assertSame(WearableDdsData.NULL, last(second));
    }

    @Test
    public void aNewClientWaitsForTheFirstKeepAlive() {
        // Moves the clock a day ahead before anything is published.
        idleFor(86400);
        put();
        List<WearableDdsData> updates = start();
        idleFor(5);
        // The record is shown once a keep-alive arrives after the client has started.
        keepAlive();
        assertEquals(2, last(updates).getCurrentActivityStatus());
    }

    @Test
    public void storedDataIsShownOnConnectOnlyWhileValid() {
        put();
        // A record published just now is shown to a client as soon as it connects.
        assertEquals(2, last(start()).getCurrentActivityStatus());
        // Writes a millisecond value 64 seconds in the past into the record at byte offset 32 and
        // publishes it again; a client connecting afterwards gets NULL instead of the record.
        ByteBuffer.wrap(record).putLong(32, System.currentTimeMillis() - 64000);
        put();
        assertSame(WearableDdsData.NULL, last(start()));
    }

    @Test
    public void preferencesReachTheWatchWithoutBlankingItsData() {
        DdsWearableClient client = new DdsWearableClient();
        // The same client carries both listeners, so the data updates can be counted while the
        // preferences arrive.
        List<WearableDdsData> updates = listen(client);
        final List<Boolean> vibrate = new ArrayList<>();
        client.setPreferencesListener(new DdsWearableClient.DdsWearablePreferencesListener() {
            @Override
            public void onPreferencesChanged(WearablePreferences preferences) {
                vibrate.add(preferences.vibrateOnRestFulfilled());
            }
        });
        put();
        // Counts the data updates so far, so that any blanking caused by the preferences item
        // would show as an extra update.
        int count = updates.size();
        WearablePreferences preferences = new WearablePreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        preferences.setVibrateOnRestFulfilled(true);
        // Publishes the preferences item from the phone side with the vibrate flag set.
        preferences.sendToWearable(phone, null);
        idle();
        assertEquals(1, vibrate.size());
        assertTrue(vibrate.get(0));
        // The preferences listener was called once, with true, and no data update was caused by
        // it.
        assertEquals(count, updates.size());
    }

    @Test
    public void aDisconnectedPeerBlanksTheDataUntilItReturns() {
        put();
        List<WearableDdsData> updates = start();
        // With the peer gone the client blanks its data; when the peer comes back it shows the
        // stored record again.
        DataLayer.setPeerConnected(false);
        idle();
        assertSame(WearableDdsData.NULL, last(updates));
        DataLayer.setPeerConnected(true);
        idle();
        assertEquals(2, last(updates).getCurrentActivityStatus());
    }

    /**
     * Starts a fresh client with its own list of updates.
     */
    private List<WearableDdsData> start() {
        return listen(new DdsWearableClient());
    }

    /**
     * Records every update the client reports, then creates the client on the application context
     * and runs the looper so its first updates are already in the list it returns.
     */
    private List<WearableDdsData> listen(DdsWearableClient client) {
        final List<WearableDdsData> updates = new ArrayList<>();
        client.setListener(new DdsWearableClient.DdsWearableClientListener() {
            @Override
            public void onDdsDataUpdated(WearableDdsData wearableDdsData) {
                updates.add(wearableDdsData);
            }
        });
        client.onCreate(RuntimeEnvironment.getApplication());
        idle();
        return updates;
    }

    /**
     * Publishes the current bytes of record at "/sr-dds"; later edits to record only take effect
     * through another put.
     */
    private void put() {
        Wearable.DataApi.putDataItem(phone, PutDataRequest.create("/sr-dds").setData(record));
        idle();
    }

    /**
     * Sends an empty keep-alive message to "loopback-peer" at "/sr-dds/alive" and runs the looper
     * so the clients have received it.
     */
    private void keepAlive() {
        Wearable.MessageApi.sendMessage(phone, "loopback-peer", "/sr-dds/alive", new byte[0]);
        idle();
    }

    /**
     * The latest update; throws when the client has reported none.
     */
    private static WearableDdsData last(List<WearableDdsData> updates) {
        return updates.get(updates.size() - 1);
    }

    /**
     * Runs the main looper's tasks that are due now, without moving the clock.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due on the way, such as
     * a keep-alive expiry.
     */
    private static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
