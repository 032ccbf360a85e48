/*
 * Wakes on any message from the wearable data layer and only makes sure
 * DDSNotificationListenerService is running; message contents are ignored, and lifecycle events
 * are logged at debug level when that level is enabled for the tag.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class DDSWearableListenerService extends WearableListenerService {
    private final static String LOG_TAG = "DDSWearListService";

    @Override
    public void onCreate() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onCreate");

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onMessageReceived");

        DDSNotificationListenerService.startIfNotRunning(this);
    }
}
