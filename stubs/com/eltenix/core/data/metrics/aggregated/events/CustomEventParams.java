/*
 * Stand-in for the ElteNix SDK's custom event parameters (outside code): keeps what is put.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEventParams {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInteger(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }
}
