/*
 * Stand-in for Firebase Crashlytics (outside service): records and prints what it is sent.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /** What Crashlytics was sent, oldest first. */
    public List<String> getSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    private void record(String line) {
        sent.add(line);
        System.out.println("  [crashlytics] " + line);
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
