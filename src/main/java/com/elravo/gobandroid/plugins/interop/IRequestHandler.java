/*
 * Callback run when a sent request finishes, with its status, result and error.
 */
package com.elravo.gobandroid.plugins.interop;

public interface IRequestHandler {

    void OnComplete(RequestStatus status, String result, String error);

    Object dispatch(int privateId, Object... args);
}
