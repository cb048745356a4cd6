/*
 * Stand-in for the Facebook SDK's logging behaviours (outside service).
 */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
