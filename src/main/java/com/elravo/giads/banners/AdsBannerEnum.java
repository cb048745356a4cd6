package com.elravo.giads.banners;

/**
 * The screen edge a banner sits at.
 */
public enum AdsBannerEnum {
    TOP,
    BOTTOM
}
