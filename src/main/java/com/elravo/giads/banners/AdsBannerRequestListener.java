package com.elravo.giads.banners;

/**
 * Hears whether a banner loaded.
 */
public interface AdsBannerRequestListener {
    void OnRequestCompleted(AdsBannerDisplayer displayer);

    void OnRequestFailed(String reason);
}
