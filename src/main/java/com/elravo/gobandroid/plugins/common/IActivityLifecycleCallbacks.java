/*
 * Lifecycle events forwarded by an observable activity to each registered callback. Beyond the
 * usual lifecycle, they include activity results, permission answers and new intents, each with
 * the activity that raised it.
 */
package com.elravo.gobandroid.plugins.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lifecycle events that an observable activity forwards to its registered callbacks.
 */
public interface IActivityLifecycleCallbacks {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * permissions and grantResults are the arrays from onRequestPermissionsResult, index for
     * index.
     */
    void onActivityPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onActivityNewIntent(Activity activity, Intent intent);
}
