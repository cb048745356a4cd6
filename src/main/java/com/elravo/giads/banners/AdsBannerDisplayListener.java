package com.elravo.giads.banners;

/**
 * Hears how a shown banner went.
 */
public interface AdsBannerDisplayListener {
    void OnBannerStarted();

    void OnBannerFinished();

    void OnBannerFailed(String reason);
}
