/*
 * Stand-in for the AWS Mobile SDK's Pinpoint analytics (outside analytics service): the analytics
 * and session clients of one app.
 */
package com.amazonaws.mobileconnectors.pinpoint;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.SessionClient;

public class PinpointManager {
    private final AnalyticsClient analytics;
    private final SessionClient sessions;

    public PinpointManager(PinpointConfiguration configuration) {
        analytics = new AnalyticsClient(configuration.appId, configuration.credentials.getIdentityPoolId());
        sessions = new SessionClient(analytics);
    }

    public AnalyticsClient getAnalyticsClient() {
        return analytics;
    }

    public SessionClient getSessionClient() {
        return sessions;
    }
}
