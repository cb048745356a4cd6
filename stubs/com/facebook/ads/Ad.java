/*
 * Stand-in for the Audience Network SDK (an ad service): what all its ads are.
 */
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
