/*
 * Generic mutable container for a task's result value, which may be null.
 */
package com.elravo.gobandroid.plugins.common;

public class TaskResult<T> {

    public T value;

    public TaskResult(T value) {
        this.value = value;
    }
}
