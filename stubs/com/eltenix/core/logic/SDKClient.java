/*
 * Stand-in for the ElteNix SDK client (outside analytics service): sends the stored push metrics.
 */
package com.eltenix.core.logic;

import com.eltenix.push.PushStandIn;
import com.eltenix.push.utils.MetricsSender;

public final class SDKClient {
    private static final SDKClient instance = new SDKClient();

    public static SDKClient getInstance() {
        return instance;
    }

    public void obtainPushMetrics() {
        PushStandIn.record("push metrics sent: " + MetricsSender.takeStored());
    }
}
