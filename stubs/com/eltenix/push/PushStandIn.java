/*
 * Part of the stand-in for the ElteNix push SDK (outside service): what the SDK keeps and sends,
 * recorded and printed so that a run can see it.
 */
package com.eltenix.push;

import java.util.List;

import standin.Recorder;

public final class PushStandIn {
    private static final Recorder records = new Recorder("eltenix push");

    public static void record(String line) {
        records.record(line);
    }

    /** Everything the push SDK stand-in did, oldest first. */
    public static List<String> records() {
        return records.lines();
    }
}
