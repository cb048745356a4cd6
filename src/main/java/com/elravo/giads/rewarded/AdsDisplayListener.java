package com.elravo.giads.rewarded;

/**
 * Told how showing a rewarded video went.
 */
public interface AdsDisplayListener {
    void OnVideoStarted();

    void OnVideoFinished();

    void OnVideoCancelled();

    void OnVideoFailed(String reason);
}
