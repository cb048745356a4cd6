/*
 * Stand-in for the AWS Mobile SDK's Pinpoint analytics (outside analytics service): a session's
 * start and stop, recorded as the events _session.start and _session.stop.
 */
package com.amazonaws.mobileconnectors.pinpoint.analytics;

public class SessionClient {
    private final AnalyticsClient analytics;
    private boolean inSession;

    public SessionClient(AnalyticsClient analytics) {
        this.analytics = analytics;
    }

    public void startSession() {
        if (!inSession) {
            inSession = true;
            analytics.recordEvent(analytics.createEvent("_session.start"));
        }
    }

    public void stopSession() {
        if (inSession) {
            inSession = false;
            analytics.recordEvent(analytics.createEvent("_session.stop"));
        }
    }
}
