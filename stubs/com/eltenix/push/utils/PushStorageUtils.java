/*
 * Stand-in for the ElteNix push SDK's registration store (outside service).
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.push.a.c;

public final class PushStorageUtils {
    public static void storeRegistrationId(Context context, String token) {
        c.a(context, token);
    }
}
