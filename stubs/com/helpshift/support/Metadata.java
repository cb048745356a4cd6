/*
 * Stand-in for Helpshift's custom metadata (a support service).
 */
package com.helpshift.support;

import java.util.Arrays;
import java.util.Map;

public class Metadata {
    final Map<?, ?> metadata;
    final String[] tags;

    public Metadata(Map<?, ?> metadata, String[] tags) {
        this.metadata = metadata;
        this.tags = tags;
    }

    @Override
    public String toString() {
        return metadata + " tags " + Arrays.toString(tags);
    }
}
