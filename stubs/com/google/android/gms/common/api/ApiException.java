/*
 * Stand-in for Play services' API failure (outside code).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(Status status) {
        // The message gives the code's name rather than the status's own message, unlike Play
        // services.
        super(status.getStatusCode() + ": " + CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
        this.statusCode = status.getStatusCode();
    }

    public int getStatusCode() {
        return statusCode;
    }
}
