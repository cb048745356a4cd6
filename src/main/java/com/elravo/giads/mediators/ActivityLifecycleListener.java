package com.elravo.giads.mediators;

import android.app.Activity;

/**
 * A network part that must hear the game's activity pause and resume.
 */
public interface ActivityLifecycleListener {
    void OnResume(Activity activity);

    void OnPause(Activity activity);
}
