package com.elravo.gobandroid.plugins.interop;

/**
 * The other side has no handler for the endpoint (code 1002 across the bridge).
 */
public class HandlerNotFoundException extends InteropException {
    public HandlerNotFoundException(String message) {
        super(message);
    }
}
