/*
 * Stand-in for the ElteNix push SDK's Unity bridge (outside service): keeps the extras of the
 * opened push for the game to read.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

public final class UnityPlugin {
    public static final class UnityProxy {
        public static void saveExtras(Context context, Intent intent) {
            context.getSharedPreferences("eltenix_push", Context.MODE_PRIVATE).edit()
                    .putString("opened_extras", String.valueOf(intent.getExtras())).commit();
            PushStandIn.record("extras saved for the game: " + intent.getExtras());
        }
    }
}
