// Stand-in for Google Play Services (not available here): the key/value map of a data item,
// written to the item's bytes as "key=value" lines.
package com.google.android.gms.wearable;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DataMap {
    /**
     * Holds only booleans, unlike the Play Services DataMap, which also takes strings, numbers,
     * arrays, assets and nested maps.
     */
    private final Map<String, Boolean> mBooleans = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) {
        mBooleans.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = mBooleans.get(key);
        return value == null ? defaultValue : value;
    }

    byte[] toByteArray() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Boolean> entry : mBooleans.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    static DataMap fromByteArray(byte[] data) {
        DataMap map = new DataMap();
        if (data != null) {
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                int separator = line.lastIndexOf('=');
                if (separator > 0) {
                    map.putBoolean(line.substring(0, separator), Boolean.parseBoolean(line.substring(separator + 1)));
                }
            }
        }
        return map;
    }
}
