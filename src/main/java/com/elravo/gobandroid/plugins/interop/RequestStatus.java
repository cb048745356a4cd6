package com.elravo.gobandroid.plugins.interop;

/**
 * How a request ended; Interop.ParseRequestStatus maps 0, 1 and 2 to these in order.
 */
public enum RequestStatus {
    Succeeded,
    Faulted,
    Canceled
}
