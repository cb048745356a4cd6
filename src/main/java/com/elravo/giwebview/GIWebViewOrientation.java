package com.elravo.giwebview;

/**
 * The orientations the web view screen can take; the screen reads them back by name.
 */
public enum GIWebViewOrientation {
    FullSensor,
    Landscape,
    Portrait,
    Sensor,
    SensorLandscape,
    SensorPortrait,
    Locked
}
