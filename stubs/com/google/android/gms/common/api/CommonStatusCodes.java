/*
 * Stand-in for Play services' status codes (outside code): the codes this project meets.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int ERROR = 13;
    public static final int CANCELED = 16;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case ERROR: return "ERROR";
            case CANCELED: return "CANCELED";
            case 12501: return "SIGN_IN_CANCELLED";
            default: return "unknown status code: " + statusCode;
        }
    }
}
