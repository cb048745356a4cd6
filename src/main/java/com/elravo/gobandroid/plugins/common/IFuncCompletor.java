/*
 * Delivers a function's outcome as either a TaskResult or a TaskError.
 */
package com.elravo.gobandroid.plugins.common;

public interface IFuncCompletor
{
    void invokeWithResult(TaskResult result);

    void invokeWithError(TaskError error);
}
