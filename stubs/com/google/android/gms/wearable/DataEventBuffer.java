// Stand-in for Google Play Services (not available here): the data events handed to a
// DataListener.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    /** The events are immutable snapshots; there is nothing to free. */
    public void release() {
    }
}
