/*
 * Stand-in for the ElteNix analytics SDK's configuration (outside analytics service).
 */
package com.eltenix.analytics.external.analytics;

import com.eltenix.analytics.external.DTDLogLevel;

public class DTDAnalyticsConfiguration {
    DTDLogLevel logLevel = DTDLogLevel.Error;

    public void setLogLevel(DTDLogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
