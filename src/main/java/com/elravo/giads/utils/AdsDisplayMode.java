package com.elravo.giads.utils;

/**
 * What the in-house screen shows; the displayers send its ordinal as gi_ad_mode.
 */
public enum AdsDisplayMode {
    VIDEO,
    PREROLL,
    WEBVIEW
}
