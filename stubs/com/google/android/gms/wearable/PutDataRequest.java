// Stand-in for Google Play Services (not available here): a data item to put. It keeps the byte
// array by reference; DataLayer copies it at put time.
package com.google.android.gms.wearable;

public final class PutDataRequest {
    private final String mPath;
    private byte[] mData;

    private PutDataRequest(String path) {
        mPath = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public PutDataRequest setData(byte[] data) {
        mData = data;
        return this;
    }

    /** The in-process data layer delivers every item at once. */
    public PutDataRequest setUrgent() {
        // Keeps no flag, unlike Play Services, where isUrgent then returns true.
        return this;
    }

    String getPath() {
        return mPath;
    }

    byte[] getData() {
        return mData;
    }
}
