/*
 * Singleton result with a null value for tasks that finish without data; the private constructor
 * keeps Value as the only instance.
 */
package com.elravo.gobandroid.plugins.common;

public final class VoidTaskResult extends TaskResult<Object> {

    public static final VoidTaskResult Value = new VoidTaskResult();

    /** @noinspection ConstantConditions*/
    private VoidTaskResult() {
        super(null);
    }
}
