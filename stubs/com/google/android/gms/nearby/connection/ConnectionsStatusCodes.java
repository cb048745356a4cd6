/*
 * Stand-in for Nearby's status codes (a Play-services host feature).
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int API_NOT_CONNECTED = 17;

    /**
     * Nearby's own connection codes, which the library names, fall through to CommonStatusCodes
     * here.
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case STATUS_OK: return "STATUS_OK";
            case API_NOT_CONNECTED: return "API_NOT_CONNECTED";
            default: return CommonStatusCodes.getStatusCodeString(statusCode);
        }
    }
}
