/*
 * Stand-in for the VK SDK's access token (a sign-in service): the current token, which the
 * trackers hear of whenever it changes.
 */
package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

public class VKAccessToken {
    private static VKAccessToken current;

    public String accessToken;
    public String userId;
    public long created;
    public int expiresIn;
    public final List<String> scopes = new ArrayList<>();

    public static synchronized VKAccessToken currentToken() {
        return current;
    }

    static void replace(VKAccessToken token) {
        VKAccessToken old;
        synchronized (VKAccessToken.class) {
            old = current;
            current = token;
        }
        VKAccessTokenTracker.notifyChanged(old, token);
    }
}
