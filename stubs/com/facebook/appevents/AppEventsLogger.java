/*
 * Stand-in for the Facebook SDK's app events logger (outside analytics service): records and
 * prints what it is sent.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** What all loggers were sent, oldest first. */
    public static List<String> getSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    private static void record(String line) {
        sent.add(line);
        System.out.println("  [facebook app events] " + line);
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

    public void flush() {
        record("flush");
    }
}
