package com.elravo.giads.timers;

/**
 * How a placement's timer counts: the in-house network's placement counts from its last show.
 */
public enum AdPlacementStrategy {
    GI_INHOUSE
}
