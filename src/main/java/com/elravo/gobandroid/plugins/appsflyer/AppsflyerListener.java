package com.elravo.gobandroid.plugins.appsflyer;

/**
 * C#'s listener for AppsFlyer's attribution answers; the data comes as JSON text.
 */
public interface AppsflyerListener {
    void OnConversionDataSuccess(String conversionData);

    void OnConversionDataFail(String error);

    void OnAppOpenAttribution(String attributionData);

    void OnAttributionFailure(String error);
}
