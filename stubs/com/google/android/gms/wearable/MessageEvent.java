// Stand-in for Google Play Services (not available here): a message delivered by the data layer.
package com.google.android.gms.wearable;

public final class MessageEvent {
    private final String mPath;

    MessageEvent(String path) {
        mPath = path;
    }

    /**
     * Path only; the Play Services MessageEvent also carries data.
     */
    public String getPath() {
        return mPath;
    }
}
