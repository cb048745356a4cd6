package com.elravo.gobandroid.plugins.vk;

/**
 * Plain copy of a VK access token's key, user id and times.
 */
public final class VKToken {
    public String accessToken;
    public double createTime;
    public double expireTime;
    public String userId;
}
