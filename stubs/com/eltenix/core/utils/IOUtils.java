/*
 * Stand-in for the ElteNix SDK's storage helper (outside service): nothing is stored through this
 * stand-in, so each load gives a new object with its defaults.
 */
package com.eltenix.core.utils;

import android.content.Context;

public final class IOUtils {
    public static <T> T loadStorage(Context context, Class<T> type, String name) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
