// Stand-in for Google Play Services (not available here): data items shared between phone and
// watch, served by the in-process DataLayer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DataApi {
    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client);

    void addListener(GoogleApiClient client, DataListener listener);

    interface DataItemResult {
        Status getStatus();
    }

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }
}
