/*
 * Stand-in for a Play services API handle (outside code).
 */
package com.google.android.gms.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
