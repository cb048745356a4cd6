package com.elravo.gobandroid.plugins.interop;

/**
 * Any other error code the other side answers with.
 */
public class UnknownErrorException extends InteropException {
    public UnknownErrorException(String message) {
        super(message);
    }
}
