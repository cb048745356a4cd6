/*
 * Stand-in for the Vungle SDK's start callback (an ad service).
 */
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);
}
