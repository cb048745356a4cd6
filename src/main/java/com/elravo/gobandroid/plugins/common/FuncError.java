/*
 * Immutable error holder whose only content is a message set at construction.
 */
package com.elravo.gobandroid.plugins.common;

public final class FuncError {

    public final String message;

    public FuncError(String message) {
        this.message = message;
    }
}
