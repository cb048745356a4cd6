/*
 * Callback run when the application is created, receiving the application context.
 */
package com.elravo.gobandroid.plugins.common;

import android.content.Context;

public interface IApplicationLifecycleCallback {
    void onApplicationCreate(Context applicationContext);
}
