// Stand-in for Google Play Services (not available here): a service that receives every message
// sent through the in-process DataLayer while it is created.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        DataLayer.addService(this);
    }

    @Override
    public void onDestroy() {
        DataLayer.removeService(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null; Play Services returns its listener binder.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
