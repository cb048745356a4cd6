package com.elravo.gobandroid.plugins.interop;

/**
 * Its implementation must resolve every requestId, including when the endpoint is null or unknown.
 */
interface IInternalRequestAsyncHandler {
    /**
     * Sends Asynchronous request to the Go part, initiator of IInternalResolveRequestHandler.onResolveRequest
     * @param requestId unique request id to resolve.
     * @param endpoint endpoint to send request. Can't be null.
     * @param input Json object converted to string, or null.
     */
    void onRequestAsync(int requestId, String endpoint, String input);
}
