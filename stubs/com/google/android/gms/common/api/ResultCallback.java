/*
 * Stand-in for Play services' result callback (outside code).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
