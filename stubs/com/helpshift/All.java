/*
 * Stand-in for Helpshift's all-features provider (a support service).
 */
package com.helpshift;

public class All {
    private static final All instance = new All();

    public static All getInstance() {
        return instance;
    }
}
