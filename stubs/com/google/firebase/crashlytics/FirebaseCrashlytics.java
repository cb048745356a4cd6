/*
 * Stand-in for Firebase Crashlytics (outside service): records and prints what it is sent.
 */
package com.google.firebase.crashlytics;

import java.util.List;

import standin.Recorder;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Recorder sent = new Recorder("crashlytics");

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /** What Crashlytics was sent, oldest first. */
    public List<String> getSent() {
        return sent.lines();
    }

    private void record(String line) {
        sent.record(line);
    }

    public void setUserId(String id) {
        record("setUserId " + id);
    }

    public void setCustomKey(String key, String value) {
        record("setCustomKey " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        record("recordException " + throwable);
    }

    public void log(String message) {
        record("log " + message);
    }
}
