package com.elravo.gobandroid.plugins.vk;

/**
 * Receives the previous and new VK token; either may be null.
 */
public interface AccessTokenListener {
    void onAccessTokenChanged(VKToken oldToken, VKToken newToken);
}
