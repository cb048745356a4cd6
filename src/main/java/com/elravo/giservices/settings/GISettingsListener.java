package com.elravo.giservices.settings;

/**
 * Told how a settings load ended.
 */
public interface GISettingsListener {
    void OnSettingsUpdated();

    void OnSettingsFailed(String reason);
}
