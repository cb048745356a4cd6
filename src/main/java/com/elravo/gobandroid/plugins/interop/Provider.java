package com.elravo.gobandroid.plugins.interop;

/**
 * Provider for interop commands (that works with strings).
 */
class Provider implements IProvider {



	/**
	 * Both members are fixed at construction and returned as is, with no copying or lazy creation.
	 */
	private final IHandlerRegistry handlerRegistry;

	private final ISenderFactory sender;



	/**
	 * Constructor.
	 *
	 * @param handlerRegistry Responsible for registering request handlers.
	 * @param senderFactory Responsible for creating request senders.
	 */
	Provider(IHandlerRegistry handlerRegistry, ISenderFactory senderFactory) {
		this.handlerRegistry = handlerRegistry;
		this.sender = senderFactory;
	}



	@Override
	public IHandlerRegistry getHandlerRegistry() {
		return this.handlerRegistry;
	}



	@Override
	public ISenderFactory getSenderFactory() {
		return this.sender;
	}
}
