// Stand-in for the vendor statistics SDK's MiStatParams (com.xiaomi.stat), which can't be had here:
// the typed parameters of one event, kept in the order they are put. A null string value is kept.
package com.xiaomi.stat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MiStatParams {
    private final Map<String, Object> params = new LinkedHashMap<>();

    public void putString(String key, String value) {
        params.put(key, value);
    }

    public void putDouble(String key, double value) {
        params.put(key, value);
    }

    public void putInt(String key, int value) {
        params.put(key, value);
    }

    public void putLong(String key, long value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
