// Stand-in for Google Play Services (not available here): the entry points of the wearable data
// layer, all served by the in-process DataLayer.
package com.google.android.gms.wearable;

public final class Wearable {
    /**
     * A plain Object, unlike Play Services' Api.
     */
    public static final Object API = new Object();
    public static final DataApi DataApi = DataLayer.INSTANCE;
    public static final MessageApi MessageApi = DataLayer.INSTANCE;
    public static final NodeApi NodeApi = DataLayer.INSTANCE;

    private Wearable() {
    }
}
