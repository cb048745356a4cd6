package com.elravo.gobandroid.plugins.interop;

/**
 * Java side asking the initiator for work that is answered later through
 * IBridgeResolveRequestHandler.
 */
interface IBridgeRequestAsyncHandler {
    /**
     * Sends Asynchronous request to the initiator.
     * @param requestId unique request id to resolve.
     * @param endpoint endpoint to send request. Can't be null.
     * @param input Json object converted to string, or null.
     */
    void RequestAsync(int requestId, String endpoint, String input);
}
