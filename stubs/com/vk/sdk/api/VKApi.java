/*
 * Stand-in for the VK SDK's API methods (a sign-in service).
 */
package com.vk.sdk.api;

public class VKApi {
    public static Friends friends() {
        return new Friends();
    }

    public static class Friends {
        public VKRequest getAppUsers(VKParameters parameters) {
            return new VKRequest("friends.getAppUsers", parameters);
        }
    }
}
