package com.elravo.gobandroid.plugins.interop;

/**
 * Common parent of the failures a sender reports.
 */
public class InteropException extends Exception {
    public InteropException(String message) {
        super(message);
    }

    public InteropException(String message, Throwable cause) {
        super(message, cause);
    }
}
