/*
 * Receives requests and responses, each tagged with an integer id that pairs a response with the
 * request it answers.
 */
package com.elravo.gobandroid.plugins.interop;

public interface IRemoteListener {
    void OnRequestReceived(int id, String endpoint, String payload, String method);

    void OnResponseReceived(int id, int status, String result, String error);

    Object dispatch(int privateId, Object... args);
}
