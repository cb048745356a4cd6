/*
 * Makes a new AdmobBannerDisplayer for the given activity on each call, using the manager's GIAds,
 * this provider and the stored banner key.
 */
package com.elravo.giads.mediators.admob.banners;

import android.app.Activity;

import com.elravo.giads.banners.AdsBannerDisplayer;
import com.elravo.giads.banners.BannerManager;
import com.elravo.giads.banners.BannerProvider;
import com.elravo.giads.mediators.admob.AdmobIntegration;

/**
 * Admob banners of the integration's banner unit.
 */
public class AdmobBannerProvider implements BannerProvider {
    private final BannerManager manager;
    private final String bannerKey;

    public AdmobBannerProvider(BannerManager manager, AdmobIntegration integration, String bannerKey) {
        this.manager = manager;
        this.bannerKey = bannerKey;
    }

    @Override
    public String GetID() {
        return "ADMOB-B";
    }

    @Override
    public AdsBannerDisplayer CreateDisplayer(Activity activity) {
        // Each call builds a fresh displayer; the provider keeps no banner state between calls.
        return new AdmobBannerDisplayer(manager.GetAds(), this, activity, bannerKey);
    }
}
