package com.elravo.giads.rewarded;

/**
 * Told whether a rewarded video was prepared, and with which displayer.
 */
public interface AdsRequestListener {
    void OnRequestCompleted(AdsDisplayer displayer);

    void OnRequestFailed(String reason);
}
