/*
 * TaskResult carrying a boolean in its own field; the inherited generic value stays null.
 */
package com.elravo.gobandroid.plugins.common;

public final class BoolTaskResult extends TaskResult {

    public boolean value;

    public BoolTaskResult(boolean value) {
        super(null);
        this.value = value;
    }
}
