/*
 * Declares the callbacks that a service module can receive: events, activity results, settings and
 * session changes, user and attribution data, integrations, bonuses and sent events. Every method
 * has an empty default body and none is abstract, so an implementing class overrides only the
 * calls it cares about. Any call it does not override does nothing.
 */
package com.elravo.giservices;

import android.app.Activity;
import android.content.Intent;

import com.elravo.giservices.stats.AdsEvent;

import org.json.JSONObject;

import java.util.Map;

/**
 * A module that GIServices creates by class name and keeps informed. Each call has an empty
 * default, for the services that do not need it.
 */
public interface GIService {
    default void IncomingEvent(AdsEvent event) {}

    default void OnActivityResult(int requestCode, int resultCode, Intent data) {}

    default void OnSettingsUpdated() {}

    default void LoadingEnabled(boolean flag) {}

    default void SetUserIap(boolean userIap) {}

    default void SetDaysSinceInstall(int daysSinceInstall) {}

    default void SetAFID(String afid) {}

    default void SetUserID(String userID) {}

    default void SetUserOrganic(boolean userOrganic) {}

    default void SetUserCountry(String country) {}

    default void OnConversionLoaded(Map<String, String> conversionData) {}

    default void OnConversionFailed(String error) {}

    default void OnPause(Activity activity) {}

    default void OnResume(Activity activity) {}

    default void OnNewSession() {}

    default void OnSettingsFailed(String reason) {}

    default void OnUserUpdated() {}

    default void OnInternetAvailable() {}

    default void OnIntegrationActive(String networkName, JSONObject data) {}

    default void OnIncomingBonus(String bonusType, String count) {}

    default void OnPrerollEnabled(String type) {}

    default void OnInsentive(JSONObject data) {}

    default void OnEventSent(String senderId, AdsEvent event) {}
}
