// Stand-in for Google Play Services (not available here): builds a data item from a DataMap.
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final String mPath;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(String path) {
        mPath = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return PutDataRequest.create(mPath).setData(mDataMap.toByteArray());
    }
}
