/*
 * Stand-in for Helpshift's authentication failure reasons (a support service).
 */
package com.helpshift.delegate;

public enum AuthenticationFailureReason {
    INVALID_AUTH_TOKEN
}
