/*
 * Stand-in for the ElteNix analytics SDK (outside analytics service): it records and prints what
 * it is sent, holding events until it is initialised, as the SDK does.
 */
package com.eltenix.analytics.external.analytics;

import android.content.Context;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import standin.Recorder;

/**
 * Records each call as a line through a Recorder instead of sending it; calls made before
 * initialize are recorded at once, and sendBufferedEvents only notes whether an app key was set.
 */
public final class DTDAnalytics {
    public static final DTDAnalytics INSTANCE = new DTDAnalytics();
    private static final String VERSION = "1.0.0-standin";

    private final Recorder sent = new Recorder("eltenix analytics");
    private Supplier<Object> onInitialized;
    private String appKey;

    /** What the SDK was sent, oldest first. */
    public List<String> getSent() {
        return sent.lines();
    }

    private void record(String line) {
        sent.record(line);
    }

    public void setInitializationCompleteCallback(Supplier<Object> callback) {
        onInitialized = callback;
    }

    public void initialize(String appKey, DTDAnalyticsConfiguration configuration, Context context) {
        if (appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("The app key must not be empty.");
        }
        this.appKey = appKey;
        record("initialize " + appKey + " log level " + configuration.logLevel);
        if (onInitialized != null) {
            onInitialized.get();
        }
    }

    public void getSdkVersion(Function<String, Object> callback) {
        callback.apply(VERSION);
    }

    public void setUserId(String userId) {
        record("setUserId " + userId);
    }

    public void setCurrentLevel(int level) {
        record("setCurrentLevel " + level);
    }

    public void levelUp(int level) {
        record("levelUp " + level);
    }

    public void tutorial(int step) {
        record("tutorial " + step);
    }

    public void customEvent(String name, DTDCustomEventParameters parameters) {
        record("customEvent " + name + " " + parameters.values);
    }

    public void realCurrencyPayment(String orderId, double price, String productId, String currency) {
        record("realCurrencyPayment " + orderId + " " + productId + " " + price + " " + currency);
    }

    public void sendBufferedEvents() {
        record("sendBufferedEvents" + (appKey == null ? " (not initialised)" : ""));
    }
}
