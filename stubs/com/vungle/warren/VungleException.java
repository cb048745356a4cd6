/*
 * Stand-in for the Vungle SDK's error (an ad service).
 */
package com.vungle.warren;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
