/*
 * Stand-in for the ElteNix analytics SDK's log levels (outside analytics service).
 */
package com.eltenix.analytics.external;

public enum DTDLogLevel {
    Debug,
    Error
}
