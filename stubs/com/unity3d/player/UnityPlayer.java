/*
 * Stand-in for the Unity engine's player (outside code): it renders nothing, keeps the activity
 * that hosts it, as the engine does, and records and prints each message sent to a game object.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("  [unity] " + line);
    }

    /** The messages sent to game objects, oldest first. */
    public static List<String> sentMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
