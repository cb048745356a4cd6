/*
 * Stand-in for the Google Mobile Ads mediation test suite (an ad service): its screen.
 */
package com.google.android.ads.mediationtestsuite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class MediationTestSuite {
    public static void launch(Context context) {
        Intent intent = new Intent(context, MediationTestSuiteActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
