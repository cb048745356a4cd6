/*
 * Stand-in for the Play licensing library's checker (the store's licence service). No store
 * answers here, so every check is refused, on the main thread as the library answers: dontAllow
 * with NOT_LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }

    public synchronized void onDestroy() {
    }
}
