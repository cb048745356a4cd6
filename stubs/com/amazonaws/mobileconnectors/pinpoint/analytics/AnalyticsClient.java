/*
 * Stand-in for the AWS Mobile SDK's Pinpoint analytics (outside analytics service): recorded
 * events wait, with the global attributes of their moment, until submitEvents sends them as one
 * batch, here to the game server stand-in's stats path. It records and prints each call.
 */
package com.amazonaws.mobileconnectors.pinpoint.analytics;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Recorder;
import standin.StatsPath;

public class AnalyticsClient {
    private static final Recorder sent = new Recorder("aws pinpoint");
    private final String appId;
    private final String identityPoolId;
    private final Map<String, String> globalAttributes = new LinkedHashMap<>();
    private JSONArray recorded = new JSONArray();

    public AnalyticsClient(String appId, String identityPoolId) {
        this.appId = appId;
        this.identityPoolId = identityPoolId;
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void addGlobalAttribute(String name, String value) {
        sent.record("addGlobalAttribute " + name + " " + value);
        globalAttributes.put(name, value);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        try {
            for (Map.Entry<String, String> attribute : globalAttributes.entrySet()) {
                event.json.put(attribute.getKey(), attribute.getValue());
            }
            event.json.put("app_id", appId).put("identity_pool", identityPoolId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        sent.record("recordEvent " + event.json);
        recorded.put(event.json);
    }

    public synchronized void submitEvents() {
        sent.record("submitEvents " + recorded.length());
        if (recorded.length() > 0) {
            StatsPath.deliver(sent, recorded);
            recorded = new JSONArray();
        }
    }
}
