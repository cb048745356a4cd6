/*
 * Stand-in for the Audience Network SDK (an ad service): the token that names this device in bid requests, made once per run.
 */
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public final class BidderTokenProvider {
    private static final String TOKEN = UUID.randomUUID().toString();

    public static String getBidderToken(Context context) {
        return AudienceNetworkAds.isInitialized(context) ? TOKEN : "";
    }
}
