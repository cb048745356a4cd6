/*
 * Stand-in for the Vungle SDK's play callback (an ad service).
 */
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdRewarded(String placementId);

    void onAdEnd(String placementId);

    void onError(String placementId, VungleException exception);
}
