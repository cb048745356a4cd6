/*
 * Part of the stand-in for the ElteNix push SDK (outside service): what the SDK keeps and sends,
 * recorded and printed so that a run can see it.
 */
package com.eltenix.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PushStandIn {
    private static final List<String> records = Collections.synchronizedList(new ArrayList<>());

    public static void record(String line) {
        records.add(line);
        System.out.println("  [eltenix push] " + line);
    }

    /** Everything the push SDK stand-in did, oldest first. */
    public static List<String> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }
}
