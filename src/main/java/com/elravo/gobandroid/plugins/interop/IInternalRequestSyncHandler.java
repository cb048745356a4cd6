package com.elravo.gobandroid.plugins.interop;

/**
 * Failures are reported in the Result rather than thrown.
 */
interface IInternalRequestSyncHandler {
    /**
     * Sends Synchronous request to the Go part and gets result.
     * @param endpoint endpoint to send request. Can't be null.
     * @param input Json object converted to string, or null.
     * @return Result<String, Error> holding either the ok value or the error.
     */
    Result<String, Error> onRequestSync(String endpoint, String input);
}
