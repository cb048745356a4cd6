/*
 * Stand-in for the Unity engine's player (outside code): it renders nothing and only keeps the
 * activity that hosts it, as the engine does.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }
}
