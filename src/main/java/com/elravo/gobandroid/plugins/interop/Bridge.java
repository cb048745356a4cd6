/*
 * Static switchboard between this package and the other side of the interop boundary, working in
 * two directions. Outgoing traffic goes through the LocalExternal returned by getExternal, which
 * forwards synchronous requests and async resolutions to the bridge handlers after converting
 * between Result and InteropResult. Incoming traffic arrives through requestSync, requestAsync and
 * resolveRequest, which forward to the internal handlers. Every handler is a static field filled
 * by its setter, so the setters must run before traffic flows. While a handler is unset, requests
 * fail with code 1002 or are dropped.
 */
package com.elravo.gobandroid.plugins.interop;

final class Bridge {
    private static final LocalExternal localExternal = new LocalExternal();
    public static IExternal getExternal(){
        return localExternal;
    }

    private static class LocalExternal implements IExternal {
        @Override
        public Result<String, Error> sendSync(String endpoint, String input) {
            // With no bridge handler set, the request fails with code 1002 and an empty
            // description instead of throwing.
            if (bridgeRequestSyncHandler == null){
                return Result.Err(new Error(1002, ""));
            }

            return bridgeRequestSyncHandler.RequestSync(endpoint, input).toResult();
        }

        @Override
        public void resolveRequest(int requestId, Result<String, Error> result) {
            // With no resolve handler set, the result is silently discarded.
            if (bridgeResolveRequestHandler != null){
                bridgeResolveRequestHandler.ResolveRequest(requestId, InteropResult.fromResult(result));
            }
        }
    }

    private static IBridgeRequestSyncHandler bridgeRequestSyncHandler;
    public static void setRequestSyncHandler(IBridgeRequestSyncHandler handler) {
        bridgeRequestSyncHandler = handler;
    }
    private static IBridgeRequestAsyncHandler bridgeRequestAsyncHandler;
    public static void setRequestAsyncHandler(IBridgeRequestAsyncHandler handler){
        bridgeRequestAsyncHandler = handler;
    }
    private static IBridgeResolveRequestHandler bridgeResolveRequestHandler;
    public static void setResolveRequestHandler(IBridgeResolveRequestHandler handler) {
        bridgeResolveRequestHandler = handler;
    }

    private static IInternalRequestSyncHandler internalRequestSyncHandler;
    public static void setInternalRequestSyncHandler(IInternalRequestSyncHandler handler) {
        internalRequestSyncHandler = handler;
    }
    public static InteropResult requestSync(String endpoint, String input) {
        if (internalRequestSyncHandler == null) {
            return InteropResult.Err(1002, "Handler not found.");
        }
        final Result<String, Error> result = internalRequestSyncHandler.onRequestSync(endpoint, input);
        return InteropResult.fromResult(result);
    }

    private static IInternalRequestAsyncHandler internalRequestAsyncHandler;
    public static void setInternalRequestAsyncHandler(IInternalRequestAsyncHandler handler) {
        internalRequestAsyncHandler = handler;
    }
    public static void requestAsync(int requestId, String endpoint, String input) {
        // Without an internal handler, the request is answered at once with a 1002 error under the
        // same requestId, so the requester is not left waiting; if the resolve handler is also
        // unset, nothing is sent.
        if (internalRequestAsyncHandler == null) {
            if (bridgeResolveRequestHandler != null){
                bridgeResolveRequestHandler.ResolveRequest(requestId, InteropResult.Err(1002, "Handler not found."));
            }
            return;
        }
        internalRequestAsyncHandler.onRequestAsync(requestId, endpoint, input);
    }

    private static IInternalResolveRequestHandler internalResolveRequestHandler;
    public static void setInternalResolveRequestHandler(IInternalResolveRequestHandler handler) {
        internalResolveRequestHandler = handler;
    }
    public static void resolveRequest(int requestId, InteropResult interopResult) {
        if (internalResolveRequestHandler != null) {
            internalResolveRequestHandler.onResolveRequest(requestId, interopResult.toResult());
        }
    }
}
