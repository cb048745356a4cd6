/*
 * Stand-in for the ElteNix push SDK's listener holder (outside service; the name is the SDK's
 * own): it gives the push listener, or keeps a token for the listener set later.
 */
package com.eltenix.push;

public final class b {
    private static final b instance = new b();

    PushListener listener;
    private String pendingToken;

    public static b a() {
        return instance;
    }

    public PushListener b() {
        return listener;
    }

    public void a(String token) {
        pendingToken = token;
        PushStandIn.record("token kept for the listener: " + token);
    }

    void setListener(PushListener pushListener) {
        listener = pushListener;
        if (pendingToken != null && pushListener != null) {
            pushListener.onRegisteredForPushNotifications(pendingToken);
            pendingToken = null;
        }
    }
}
