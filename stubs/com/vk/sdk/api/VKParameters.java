/*
 * Stand-in for the VK SDK's request parameters (a sign-in service).
 */
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {
    public static VKParameters from(Object... pairs) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            parameters.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return parameters;
    }

    String text(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    int number(String name, int fallback) {
        Object value = get(name);
        return value == null ? fallback : Integer.parseInt(String.valueOf(value));
    }
}
