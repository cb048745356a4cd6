/*
 * Contract for registering endpoint handlers by name and sending requests whose outcome comes back
 * later through an IRequestHandler callback.
 */
package com.elravo.gobandroid.plugins.interop;

public interface IInterop {
    void RegisterEndpoint(String endpoint, IEndpointHandler handler);
    void UnregisterEndpoint(String endpoint, IEndpointHandler handler);
    void Request(String endpoint, String payload, String method, IRequestHandler handler);
    Object dispatch(int privateId, Object... args);
}
