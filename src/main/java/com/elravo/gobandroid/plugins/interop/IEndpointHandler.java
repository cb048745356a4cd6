/*
 * Contract for code serving one named endpoint; it finishes each request through the supplied
 * resolver.
 */
package com.elravo.gobandroid.plugins.interop;

public interface IEndpointHandler {
    void HandleRequest(String payload, String method, IRequestResolver resolver);

    Object dispatch(int privateId, Object... args);
}
