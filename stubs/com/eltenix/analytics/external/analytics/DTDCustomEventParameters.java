/*
 * Stand-in for the ElteNix analytics SDK's custom event parameters (outside analytics service).
 */
package com.eltenix.analytics.external.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class DTDCustomEventParameters {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void add(String key, double value) {
        values.put(key, value);
    }

    public void add(String key, String value) {
        values.put(key, value);
    }
}
