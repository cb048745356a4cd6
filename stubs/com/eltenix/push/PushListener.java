/*
 * Stand-in for the ElteNix push SDK's listener (outside service).
 */
package com.eltenix.push;

public interface PushListener {
    void onRegisteredForPushNotifications(String token);
}
