/*
 * Stand-in for the Pollfish surveys SDK (an ad service): the members this project calls. Starting
 * it with an api key offers a survey at once; showing an offered survey runs it through to its
 * completion and closes it.
 */
package com.pollfish;

import android.app.Activity;

public final class Pollfish {
    private static Params params;
    private static boolean offered;

    public static synchronized void initWith(Activity activity, Params params) {
        Pollfish.params = params;
        offered = params.apiKey != null && !params.apiKey.isEmpty();
        if (offered) params.received.run();
        else params.notAvailable.run();
    }

    public static synchronized void show() {
        if (!offered) return;
        offered = false;
        params.opened.run();
        params.completed.run();
        params.closed.run();
    }
}
