/*
 * Exposes the registry for incoming requests and the factory for outgoing senders.
 */
package com.elravo.gobandroid.plugins.interop;

public interface IProvider {
    IHandlerRegistry getHandlerRegistry();
    ISenderFactory getSenderFactory();
}
