// Stand-in for Google Play Services (not available here): messages between phone and watch,
// served by the in-process DataLayer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public interface MessageApi {
    /**
     * Returns void, unlike Play Services' PendingResult<SendMessageResult>.
     */
    void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    void addListener(GoogleApiClient client, MessageListener listener);

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
