/*
 * Stand-in for the ElteNix push SDK's token store (outside service; the name is the SDK's own).
 */
package com.eltenix.push.a;

import android.content.Context;

import com.eltenix.push.PushStandIn;

public final class c {
    public static void a(Context context, String token) {
        context.getSharedPreferences("eltenix_push", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        PushStandIn.record("token stored: " + token);
    }
}
