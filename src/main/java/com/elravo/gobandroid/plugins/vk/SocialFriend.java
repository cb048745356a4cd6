package com.elravo.gobandroid.plugins.vk;

/**
 * Plain mutable holder for one VK user's names, photo URL and id.
 */
public class SocialFriend {
    public String firstName;
    public String lastName;
    public String photoUrl;
    public String userId;
}
