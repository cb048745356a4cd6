/*
 * Stand-in for the Facebook SDK's app events logger (outside analytics service): records and
 * prints what it is sent.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

import standin.Recorder;

public class AppEventsLogger {
    private static final Recorder sent = new Recorder("facebook app events");

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    private static void record(String line) {
        sent.record(line);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record("logEvent " + eventName + " " + valueToSum + " " + parameters);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record("logEvent " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        record("logPurchase " + purchaseAmount + " " + currency);
    }

    /**
     * Nothing is sent; the call is only written down as "flush".
     */
    public void flush() {
        record("flush");
    }
}
