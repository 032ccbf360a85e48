// Stand-in for Google Play Services (not available here): the stored data items returned by
// DataApi.getDataItems.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public final class DataItemBuffer implements Iterable<DataItem> {
    private final List<DataItem> mItems;

    DataItemBuffer(List<DataItem> items) {
        mItems = items;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return mItems.iterator();
    }

    /** The items are immutable snapshots; there is nothing to free. */
    public void release() {
    }
}
