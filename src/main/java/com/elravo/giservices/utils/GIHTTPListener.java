package com.elravo.giservices.utils;

/**
 * Receives the body of a finished request, or why it failed.
 */
public interface GIHTTPListener {
    void OnSuccess(String result);

    void OnError(String error);
}
