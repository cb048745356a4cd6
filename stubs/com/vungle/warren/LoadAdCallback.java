/*
 * Stand-in for the Vungle SDK's load callback (an ad service).
 */
package com.vungle.warren;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
