/*
 * Lets an endpoint handler finish a request: with a result, with an error, or as canceled.
 */
package com.elravo.gobandroid.plugins.interop;

public interface IRequestResolver {

    void SetResult(String result);

    void SetFaulted(String error);

    void SetCanceled();

    Object dispatch(int privateId, Object... args);
}
