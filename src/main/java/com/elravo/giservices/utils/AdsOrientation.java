package com.elravo.giservices.utils;

/**
 * Screen orientations that ads may be shown in.
 */
public enum AdsOrientation {
    All,
    Portrait,
    Landscape,
    Rotate
}
