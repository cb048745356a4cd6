/*
 * TaskResult carrying an int in its own field; the inherited generic value stays null.
 */
package com.elravo.gobandroid.plugins.common;

public final class IntTaskResult extends TaskResult {

    public int value;

    public IntTaskResult(int value) {
        super(null);
        this.value = value;
    }
}
