/*
 * Single-method callback that receives one string value through resolve.
 */
package com.elravo.gobandroid.plugins.interop;

public interface IRequestHandlerResolver {
    void resolve(String value);
}
