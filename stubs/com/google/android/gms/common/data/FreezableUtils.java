// Stand-in for Google Play Services (not available here): copies a buffer's entries so they stay
// usable after the buffer is released (the stand-in's entries are immutable snapshots).
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> frozen = new ArrayList<>();
        for (T entry : iterable) {
            // Kept unfrozen here; the library freezes each entry.
            frozen.add(entry);
        }
        return frozen;
    }
}
