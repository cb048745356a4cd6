package com.elravo.gobandroid.plugins.interop;

/**
 * A value could not be turned into JSON or read back from it (code 1001 across the bridge).
 */
public class SerializationException extends InteropException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
