/*
 * Stand-in for the ElteNix analytics SDK's entry class (outside code): the members this project
 * calls.
 */
package com.eltenix.core;

public final class ElteNix {
    /** The version of this stand-in, which is the SDK in use here. */
    private static final String SDK_VERSION = "1.0.0-standin";

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
