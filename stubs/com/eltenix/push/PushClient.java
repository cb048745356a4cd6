/*
 * Stand-in for the ElteNix push client (outside service).
 */
package com.eltenix.push;

import android.content.Context;

/**
 * Ignores the context and keeps the listener in b's single instance.
 */
public final class PushClient {
    private static final PushClient instance = new PushClient();

    public static PushClient getInstance(Context context) {
        return instance;
    }

    public PushListener getPushListener() {
        return b.a().b();
    }

    public void setPushListener(PushListener listener) {
        b.a().setListener(listener);
    }
}
