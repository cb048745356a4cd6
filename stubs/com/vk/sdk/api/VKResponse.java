/*
 * Stand-in for the VK SDK's answer (a sign-in service).
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
