package com.elravo.gobandroid.plugins.interop;

/**
 * Blocking call; the answer is returned directly rather than through a request id.
 */
interface IBridgeRequestSyncHandler {
    /**
     * Sends Synchronous request to the initiator and gets result.
     * @param endpoint endpoint to send request. Can't be null.
     * @param input Json object converted to string, or null.
     * @return InteropResult struct holding either the ok value or the error code and description.
     */
    InteropResult RequestSync(String endpoint, String input);
}
