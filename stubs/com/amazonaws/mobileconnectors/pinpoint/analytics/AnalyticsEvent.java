/*
 * Stand-in for the AWS Mobile SDK's Pinpoint analytics (outside analytics service): one event with
 * its attributes and metrics.
 */
package com.amazonaws.mobileconnectors.pinpoint.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    final JSONObject json = new JSONObject();

    AnalyticsEvent(String eventType) {
        put("event_type", eventType);
        put("event_timestamp", System.currentTimeMillis());
    }

    private void put(String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public AnalyticsEvent addAttribute(String name, String value) {
        put(name, value);
        return this;
    }

    public AnalyticsEvent addMetric(String name, Double value) {
        put(name, value);
        return this;
    }
}
