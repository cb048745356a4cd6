/*
 * Stand-in for Helpshift's install failure (a support service).
 */
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
