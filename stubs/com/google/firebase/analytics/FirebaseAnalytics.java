/*
 * Stand-in for Firebase Analytics (outside analytics service): it records and prints each event
 * with its parameters and the user id, and delivers each event to the game server stand-in's stats
 * path.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Recorder;
import standin.StatsPath;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private final Recorder sent = new Recorder("firebase analytics");
    private String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void setUserId(String id) {
        sent.record("setUserId " + id);
        userId = id;
    }

    public synchronized void logEvent(String name, Bundle params) {
        sent.record("logEvent " + name + " " + params);
        try {
            JSONObject event = new JSONObject().put("firebase_event", name).put("user_id", userId);
            for (String key : params.keySet()) {
                event.put(key, params.get(key));
            }
            StatsPath.deliver(sent, new JSONArray().put(event));
        } catch (JSONException e) {
            sent.record("logEvent failed: " + e.getMessage());
        }
    }
}
