/*
 * Reads the Intent that launched the given Activity and passes it to the AppsFlyerLib singleton's
 * setDeepLinkData.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Intent;

public final class AppsFlyerLibProxy {
    public static void setDeepLinkData(Activity activity) {
        Intent intent = activity.getIntent();
        AppsFlyerLib.getInstance().setDeepLinkData(intent);
    }
}
