package com.elravo.giads;

/**
 * Told whether an ad was made ready to show.
 */
public interface RequestCallback {
    void OnRequestCompleted();

    void OnRequestFailed(String reason);
}
