/*
 * Stand-in for the Facebook SDK's Graph error (a sign-in service).
 */
package com.facebook;

public final class FacebookRequestError {
    private final String message;

    public FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + message + "}";
    }
}
