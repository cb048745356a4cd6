/*
 * Stand-in for the AWS Mobile SDK (outside analytics service): credentials of a Cognito identity
 * pool. No identity server is reached here: it only keeps the pool that it names.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String identityPoolId;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }
}
