/*
 * Stand-in for the ElteNix push SDK's token metric (outside service; the name is the SDK's own).
 */
package com.eltenix.push.data.metrics;

public class c extends PushMetric {
    public c(String token) {
        super("push token");
        addParameter("token", token);
    }
}
