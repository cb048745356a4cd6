/*
 * Stand-in for Helpshift Campaigns (a support service): keeps the user's properties.
 */
package com.helpshift.campaigns;

import java.util.HashMap;
import java.util.Map;

public class Campaigns {
    private static final Map<String, Integer> properties = new HashMap<>();

    public static synchronized boolean addProperty(String key, Integer value) {
        properties.put(key, value);
        System.out.println("  [helpshift] campaigns property " + key + "=" + value);
        return true;
    }
}
