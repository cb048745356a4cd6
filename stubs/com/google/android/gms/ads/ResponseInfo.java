/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): which adapter served an ad; the stand-in serves its own.
 */
package com.google.android.gms.ads;

public final class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
