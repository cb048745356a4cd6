/*
 * Immutable holder for a task's failure message.
 */
package com.elravo.gobandroid.plugins.common;

public final class TaskError {

    public final String message;

    public TaskError(String message) {
        this.message = message;
    }
}
