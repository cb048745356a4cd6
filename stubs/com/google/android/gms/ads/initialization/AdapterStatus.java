/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the state of one adapter, always ready.
 */
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    public enum State { READY }

    public State getInitializationState() {
        return State.READY;
    }

    public String getDescription() {
        return "stand-in";
    }
}
