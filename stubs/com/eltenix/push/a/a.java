/*
 * Stand-in for the ElteNix push SDK's metric store (outside service; the name is the SDK's own).
 */
package com.eltenix.push.a;

import android.content.Context;

import com.eltenix.push.utils.MetricsSender;

public final class a {
    public static void a(Context context, com.eltenix.push.data.metrics.c metric) {
        MetricsSender.saveMetricToStorage(context, metric);
    }
}
