// Stand-in for Google Play Services (not available here): a snapshot of a stored data item,
// addressed as wear://<node><path>.
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {
    private final Uri mUri;
    private final byte[] mData;

    DataItem(Uri uri, byte[] data) {
        mUri = uri;
        mData = data;
    }

    public Uri getUri() {
        return mUri;
    }

    public byte[] getData() {
        return mData == null ? null : mData.clone();
    }
}
