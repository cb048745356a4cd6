package com.elravo.gobandroid.plugins.interop;

/**
 * Called once for each async request the Java side sent out.
 */
interface IInternalResolveRequestHandler {
    /**
     * Resolves request, received by IInternalRequestAsyncHandler.onRequestAsync
     * @param requestId unique request id to resolve.
     * @param result Result<String, Error> holding either the ok value or the error.
     */
    void onResolveRequest(int requestId, Result<String, Error> result);
}
