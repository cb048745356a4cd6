/*
 * Stand-in for the AWS Mobile SDK's Pinpoint analytics (outside analytics service): the app and
 * credentials that a PinpointManager sends for.
 */
package com.amazonaws.mobileconnectors.pinpoint;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

public class PinpointConfiguration {
    final String appId;
    final CognitoCachingCredentialsProvider credentials;

    public PinpointConfiguration(Context context, String appId, Regions region, CognitoCachingCredentialsProvider credentials) {
        this.appId = appId;
        this.credentials = credentials;
    }
}
