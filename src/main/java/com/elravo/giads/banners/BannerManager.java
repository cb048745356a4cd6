/*
 * Providers are appended in the order they are reported. The chosen one is the first whose ID
 * equals AdsSettings.BANNER_PROVIDER, looked up again on every call, so a settings change applies
 * to the next displayer. CreateDisplayer returns null when no ID matches. The container is one
 * full-screen LinearLayout per activity, reused across calls.
 */
package com.elravo.giads.banners;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elravo.giads.GIAds;
import com.elravo.giservices.settings.AdsSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the banner providers the integrations offer, makes banners with the one the settings
 * choose, and lays the banner container over the game at the asked edge.
 */
public class BannerManager {
    private final GIAds ads;
    private final List<BannerProvider> providers = new ArrayList<>();
    private LinearLayout container;

    public BannerManager(GIAds ads) {
        this.ads = ads;
    }

    public GIAds GetAds() {
        return ads;
    }

    public void BannerProviderAvailable(BannerProvider provider) {
        providers.add(provider);
    }

    public boolean HasProviders() {
        return !providers.isEmpty();
    }

    public boolean HasChosenProvider() {
        return GetChosenProvider() != null;
    }

    private BannerProvider GetChosenProvider() {
        for (BannerProvider provider : providers) {
            if (provider.GetID().equals(AdsSettings.BANNER_PROVIDER)) return provider;
        }
        return null;
    }

    public AdsBannerDisplayer CreateDisplayer(Activity activity) {
        BannerProvider provider = GetChosenProvider();
        return provider == null ? null : provider.CreateDisplayer(activity);
    }

    public ViewGroup GetContainer(Activity activity, AdsBannerEnum gravity) {
        // A container from another activity is not reused because it sits in that activity's view
        // tree. A new one is added over the current activity's content and replaces the reference.
        if (container == null || container.getContext() != activity) {
            container = new LinearLayout(activity);
            activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Gravity is reset on every call, so the same container can move banners between top and
        // bottom; both edges stay horizontally centered.
        container.setGravity(Gravity.CENTER_HORIZONTAL | (gravity == AdsBannerEnum.TOP ? Gravity.TOP : Gravity.BOTTOM));
        return container;
    }
}
