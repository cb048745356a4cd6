package com.elravo.gobandroid.plugins.interop;

interface IExternal {
    /**
     * Blocking send to the other side. The returned Result carries the answer or the error.
     */
    Result<String, Error> sendSync(String endpoint, String input);

    /**
     * Resolves request, received by the IBridgeRequestAsyncHandler.RequestAsync
     * @param requestId unique request id to resolve.
     * @param result Result<String, Error> holding either the ok value or the error.
     */
    void resolveRequest(int requestId, Result<String, Error> result);
}
