/*
 * Error code carried by every Error the Facebook plugin reports.
 */
package com.elravo.gobandroid.plugins.facebook;

class ErrorCodes {
    static final int OPERATION_FAILED = 1000;
}
