/*
 * Part of the stand-in for the ElteNix push SDK (outside service): a push metric with parameters.
 */
package com.eltenix.push.data.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class PushMetric {
    private final String name;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    PushMetric(String name) {
        this.name = name;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    @Override
    public String toString() {
        return name + " " + parameters;
    }
}
