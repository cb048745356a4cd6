/*
 * Holds error codes; 1000 marks any failed ad operation.
 */
package com.elravo.gobandroid.plugins.gigs;

final class ErrorCodes {

    static final int OPERATION_FAILED = 1000;
}
