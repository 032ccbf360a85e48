package se.galvilor.stoneridge.start;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.RuntimeEnvironment;

import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsDataBinaryWriter;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of the data layer in the watch start commands: puts the state as
 * WearableSyncBridge does and sends its keep-alive.
 */
final class WearPhone {
    final GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
            .addApi(Wearable.API).build();
    private final PutDataRequest request = PutDataRequest.create("/sr-dds");
    private final byte[] buffer = new byte[WearableDdsData.SERIALIZED_SIZE];

    WearPhone() {
        request.setData(buffer);
        client.connect();
        shadowOf(getMainLooper()).idle();
    }

    void sync(WearableDdsData data) {
        new WearableDdsDataBinaryWriter().write(data, buffer);
        Wearable.DataApi.putDataItem(client, request);
        keepAlive();
    }

    void keepAlive() {
        Wearable.MessageApi.sendMessage(client, "loopback-peer", "/sr-dds/alive", new byte[0]);
        shadowOf(getMainLooper()).idle();
    }

    /** A demo state: driving, 1:35 of 4:30 left, break next. */
    static WearableDdsData driving() {
        long now = System.currentTimeMillis();
        WearableDdsData d = new WearableDdsData();
        d.setInDemoMode(true);
        d.setTachographVersion75(false);
        d.setCurrentDdsTime(now);
        d.setCurrentActivityStatus(2);
        d.setNextActivityStatus(3);
        d.setCurrentActivityDuration(270);
        d.setCurrentActivityRemainingTime(95);
        d.setDriveSession(175);
        d.setDriveDaily(300);
        d.setDriveWeekly(2000);
        d.setBreakDuration(45);
        d.setBreakTime(now + 95 * 60000L);
        d.setDailyRestDuration(660);
        d.setDailyRestTime(now + 8 * 3600000L);
        d.setWeeklyRestDuration(2700);
        d.setWeeklyRestTime(now + 3 * 86400000L);
        d.setWorkSession(200);
        d.setWorkWeekly(1900);
        return d;
    }
}
