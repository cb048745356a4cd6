package com.elravo.gobandroid.plugins.interop;

/**
 * Factory for {@link IProvider}.
 */
public final class ProviderFactory {



	/**
	 * Create a {@link IProvider}.
	 *
	 * @return {@link IProvider}.
	 */
	public static IProvider create() {
		IExternal external = Bridge.getExternal();

		HandlerRegistry handlerRegistry = new HandlerRegistry(external);
		// The same registry is set as both the sync and async handler for incoming requests on the
		// bridge.
		Bridge.setInternalRequestSyncHandler(handlerRegistry);
		Bridge.setInternalRequestAsyncHandler(handlerRegistry);

		// Senders share the same external as the registry, so both directions use one bridge
		// channel.
		SenderFactory senderFactory = new SenderFactory(external);

		// Each call registers a new registry on Bridge, replacing the handlers set by earlier
		// calls.
		return new Provider(handlerRegistry, senderFactory);
	}



}
