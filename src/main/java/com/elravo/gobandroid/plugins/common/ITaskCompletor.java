/*
 * Finishes a task with either a TaskResult or a TaskError.
 */
package com.elravo.gobandroid.plugins.common;

public interface ITaskCompletor {

    void completeWithResult(TaskResult result);

    void completeWithError(TaskError error);
}
