package com.elravo.gobandroid.plugins.interop;

/**
 * Completes a pending async request identified by requestId, carrying either a value or an error.
 */
interface IBridgeResolveRequestHandler {
    /**
     * Resolves request, received by the IBridgeRequestAsyncHandler.RequestAsync
     * @param requestId unique request id to resolve.
     * @param result InteropResult struct holding either the ok value or the error code and description.
     */
    void ResolveRequest(int requestId, InteropResult result);
}
