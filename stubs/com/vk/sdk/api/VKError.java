/*
 * Stand-in for the VK SDK's error (a sign-in service).
 */
package com.vk.sdk.api;

public class VKError {
    public VKError apiError;
    public String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Holds messages only; VK errors also carry codes.
     */
    static VKError api(String message) {
        VKError error = new VKError(message);
        error.apiError = new VKError(message);
        return error;
    }

    @Override
    public String toString() {
        return "VKError " + errorMessage;
    }
}
