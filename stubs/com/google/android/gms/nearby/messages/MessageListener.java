/*
 * Stand-in for a Nearby message listener (a Play-services host feature).
 */
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
