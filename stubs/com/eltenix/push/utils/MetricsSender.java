/*
 * Stand-in for the ElteNix push SDK's metric storage (outside service): keeps the metrics until
 * the SDK client sends them.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.push.PushStandIn;
import com.eltenix.push.data.metrics.PushMetric;

import java.util.ArrayList;
import java.util.List;

public final class MetricsSender {
    private static final List<PushMetric> stored = new ArrayList<>();

    public static synchronized void saveMetricToStorage(Context context, PushMetric metric) {
        stored.add(metric);
        PushStandIn.record("metric stored: " + metric);
    }

    public static synchronized List<PushMetric> takeStored() {
        List<PushMetric> taken = new ArrayList<>(stored);
        stored.clear();
        return taken;
    }
}
