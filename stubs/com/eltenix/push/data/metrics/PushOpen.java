/*
 * Stand-in for the ElteNix push SDK's "push opened" metric (outside service).
 */
package com.eltenix.push.data.metrics;

public class PushOpen extends PushMetric {
    public PushOpen(int pushId) {
        super("push opened #" + pushId);
    }
}
