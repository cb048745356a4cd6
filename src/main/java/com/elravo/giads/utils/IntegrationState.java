package com.elravo.giads.utils;

/**
 * Where a network's video load stands.
 */
public enum IntegrationState {
    NONE,
    LOADING,
    HAS_VIDEO,
    NO_FILL,
    ERROR_LOAD
}
