package com.elravo.giservices;

import java.util.Map;

/**
 * The game's listener for attribution data and for services created from the settings.
 */
public interface GIServicesListener {
    void OnCampaignLoaded(String campaign);

    void OnInstallConversionDataLoaded(Map<String, String> conversionData);

    void OnInstallConversionDataFailed(String error);

    void OnAppOpenAttribution(Map<String, String> attribution);

    default void OnServiceCreated(GIService service) {}
}
