package com.elravo.giads.banners;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * A banner of one provider: loaded for a game slot, then shown in the container GIAds gives.
 */
public interface AdsBannerDisplayer {
    void LoadBanner(String gameSlot, AdsBannerRequestListener listener);

    void ShowBanner(ViewGroup container, AdsBannerDisplayListener listener);

    void HideBanner();

    void SetBannerVisibility(int visibility);

    int GetVisibility();

    int GetWidth(Activity activity);

    int GetHeight(Activity activity);
}
