// Stand-in for Google Play Services (not available here): a peer device of the data layer.
package com.google.android.gms.wearable;

public final class Node {
    private final String mId;

    Node(String id) {
        mId = id;
    }

    /**
     * The Play Services Node also has getDisplayName and isNearby.
     */
    public String getId() {
        return mId;
    }
}
