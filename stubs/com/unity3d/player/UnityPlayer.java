/*
 * Stand-in for the Unity engine's player (outside code): it renders nothing, keeps the activity
 * that hosts it, as the engine does, and records and prints each message sent to a game object.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;

import standin.Recorder;

public class UnityPlayer {
    public static Activity currentActivity;

    private static final Recorder messages = new Recorder("unity");

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.record(gameObject + "." + method + "(" + message + ")");
    }

    /** The messages sent to game objects, oldest first. */
    public static List<String> sentMessages() {
        return messages.lines();
    }
}
