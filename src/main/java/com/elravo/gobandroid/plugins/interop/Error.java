package com.elravo.gobandroid.plugins.interop;

/**
 * Error carried by a Result across the bridge: 1001 means JSON serialization failed, 1002 that no
 * handler was found for the endpoint.
 */
public final class Error {
    public final int code;
    public final String description;

    public Error(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return String.format("%d:%s", code, description);
    }
}
