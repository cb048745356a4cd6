package com.elravo.gobandroid.plugins.interop;

/**
 * Sender for interop commands (that works with strings).
 */
class SenderFactory implements ISenderFactory {



	/**
	 * These messages wrap local serializer failures. Errors from the other side are instead mapped
	 * by code in each send().
	 */
	static final String UnableToSerializeInputError = "Unable to serialize input.";

	static final String UnableToDeserializeOutputError = "Unable to deserialize output.";



	private final IExternal external;



	/**
	 * Constructor.
	 *
	 * @param external External interface used to communicate with the other side.
	 */
	SenderFactory(IExternal external) {
		this.external = external;
	}






	/**
	 * Each call builds a new sender bound to one endpoint. Senders hold no mutable state.
	 */
	@Override
	public ISyncSender getSyncSender(String endpoint) {
		return new SyncSender(this.external, endpoint);
	}






	@Override
	public <TInput> ISyncInSender<TInput> createSyncInSender(String endpoint, JsonSerializer<TInput> inputSerializer) {
		return new SyncInSender<TInput>(this.external, endpoint, inputSerializer);
	}






	@Override
	public <TOutput> ISyncOutSender<TOutput> createSyncOutSender(String endpoint, JsonDeserializer<TOutput> outputDeserializer) {
		return new SyncOutSender<TOutput>(this.external, endpoint, outputDeserializer);
	}







	@Override
	public <TInput, TOutput> ISyncInOutSender<TInput, TOutput> createSyncInOutSender(String endpoint, JsonSerializer<TInput> inputSerializer, JsonDeserializer<TOutput> outputDeserializer) {
		return new SyncInOutSender<TInput, TOutput>(this.external, endpoint, inputSerializer, outputDeserializer);
	}











	/**
	 * Send a synchronous command to the other side without (in/out) payload.
	 */
	private final class SyncSender implements ISyncSender {



		private final IExternal external;

		private final String endpoint;



		/**
		 * ctor.
		 *
		 * @param external External interface used to communicate with the other side.
		 * @param endpoint Command endpoint.
		 */
		private SyncSender(IExternal external, String endpoint) {
			this.external = external;
			this.endpoint = endpoint;
		}



		@Override
		public void send()
				throws HandlerNotFoundException, SerializationException, UnknownErrorException {
			// A null payload means no input is sent. The ok string of the reply is ignored.
			Result<String, Error> output = external.sendSync(this.endpoint, null);
			// Code mapping: 1002 gives HandlerNotFoundException and 1001 gives
			// SerializationException. Any other code is reported with the full Error text in
			// UnknownErrorException.
			if (output.isErr()) {
				// 1002: handler not found, 1001: serialization error
				if (output.getErr().code == 1002) {
					throw new HandlerNotFoundException(output.getErr().description);
				} else if (output.getErr().code == 1001) {
					throw new SerializationException(output.getErr().description);
				} else {
					throw new UnknownErrorException(String.format("An error occurred while processing request: %s", output.getErr()));
				}
			}
		}

	}









	/**
	 * Send a synchronous command to the other side without output payload.
	 *
	 * @param {@link TInput} Payload type.
	 */
	private final class SyncInSender<TInput> implements ISyncInSender<TInput> {



		private final IExternal external;

		private final String endpoint;

		private final JsonSerializer<TInput> inputSerializer;



		/**
		 * ctor.
		 *
		 * @param external External interface used to communicate with the other side.
		 * @param endpoint Command endpoint.
		 * @param inputSerializer Input serializer.
		 */
		private SyncInSender(IExternal external, String endpoint, JsonSerializer<TInput> inputSerializer) {
			this.external = external;
			this.endpoint = endpoint;
			this.inputSerializer = inputSerializer;
		}



		@Override
		public void send(TInput input)
				throws HandlerNotFoundException, SerializationException, UnknownErrorException {
			String in;
			try {
				in = this.inputSerializer.toJsonString(input);
			} catch (SerializationException exception) {
				// Serialization happens before anything is sent, so a bad input never reaches the
				// other side.
				throw new SerializationException(UnableToSerializeInputError, exception);
			}


			// The whole reply is discarded on success. Only an Err result is acted on.
			Result<String, Error> output = this.external.sendSync(this.endpoint, in);
			if (output.isErr()) {
				// 1002: handler not found, 1001: serialization error
				if (output.getErr().code == 1002) {
					throw new HandlerNotFoundException(output.getErr().description);
				} else if (output.getErr().code == 1001) {
					throw new SerializationException(output.getErr().description);
				} else {
					throw new UnknownErrorException(String.format("An error occurred while processing request: %s", output.getErr()));
				}
			}
		}

	}








	/**
	 * Send a synchronous command to the other side without input payload.
	 *
	 * @param {@link TOutput} Payload type.
	 */
	private final class SyncOutSender<TOutput> implements ISyncOutSender<TOutput> {



		private final IExternal external;

		private final String endpoint;

		private final JsonDeserializer<TOutput> outputDeserializer;



		/**
		 * ctor.
		 *
		 * @param external External interface used to communicate with the other side.
		 * @param endpoint Command endpoint.
		 * @param outputDeserializer Output deserializer.
		 */
		private SyncOutSender(IExternal external, String endpoint, JsonDeserializer<TOutput> outputDeserializer) {
			this.external = external;
			this.endpoint = endpoint;
			this.outputDeserializer = outputDeserializer;
		}



		@Override
		public TOutput send()
				throws HandlerNotFoundException, SerializationException, UnknownErrorException {
			// The error mapping must run before getOk(), which throws
			// UnsupportedOperationException on an Err result.
			Result<String, Error> out = this.external.sendSync(this.endpoint, null);
			if (out.isErr()) {
				// 1002: handler not found, 1001: serialization error
				if (out.getErr().code == 1002) {
					throw new HandlerNotFoundException(out.getErr().description);
				} else if (out.getErr().code == 1001) {
					throw new SerializationException(out.getErr().description);
				} else {
					throw new UnknownErrorException(String.format("An error occurred while processing request: %s", out.getErr()));
				}
			}


			TOutput output;
			try {
				// The ok string must be a JSON object, because fromJsonString parses it with the
				// JSONObject constructor. For example, "{"value":3}" with
				// NumberBoxJsonDeserializer gives NumberBox(3.0).
				output = this.outputDeserializer.fromJsonString(out.getOk());
			} catch (SerializationException exception) {
				// A local decoding failure is wrapped with the output message. A remote 1001
				// instead arrives as a bare SerializationException.
				throw new SerializationException(UnableToDeserializeOutputError, exception);
			}

			return output;
		}

	}








	/**
	 * Send a synchronous command to the other side.
	 *
	 * @param {@link TInput} Payload type.
	 * @param {@link TOutput} Payload type.
	 */
	private final class SyncInOutSender<TInput, TOutput> implements ISyncInOutSender<TInput, TOutput> {



		private final IExternal external;

		private final String endpoint;

		private final JsonSerializer<TInput> inputSerializer;

		private final JsonDeserializer<TOutput> outputDeserializer;



		/**
		 * ctor.
		 *
		 * @param external External interface used to communicate with the other side.
		 * @param endpoint Command endpoint.
		 * @param inputSerializer Input serializer.
		 * @param outputDeserializer Output deserializer.
		 */
		private SyncInOutSender(IExternal external, String endpoint,
									JsonSerializer<TInput> inputSerializer, JsonDeserializer<TOutput> outputDeserializer) {
			this.external = external;
			this.endpoint = endpoint;
			this.inputSerializer = inputSerializer;
			this.outputDeserializer = outputDeserializer;
		}



		@Override
		public TOutput send(TInput input)
				throws HandlerNotFoundException, SerializationException, UnknownErrorException {
			String in;
			try {
				in = this.inputSerializer.toJsonString(input);
			} catch (SerializationException exception) {
				// The input is encoded before the call, so encoding errors are never confused with
				// remote errors.
				throw new SerializationException(UnableToSerializeInputError, exception);
			}


			Result<String, Error> out = this.external.sendSync(this.endpoint, in);
			// Errors are checked before the ok value is read, for the same reason as in
			// SyncOutSender.
			if (out.isErr()) {
				// 1002: handler not found, 1001: serialization error
				if (out.getErr().code == 1002) {
					throw new HandlerNotFoundException(out.getErr().description);
				} else if (out.getErr().code == 1001) {
					throw new SerializationException(out.getErr().description);
				} else {
					throw new UnknownErrorException(String.format("An error occurred while processing request: %s", out.getErr()));
				}
			}


			TOutput output;
			try {
				// The output is decoded only after a successful reply. A decoding failure is
				// raised as SerializationException with UnableToDeserializeOutputError.
				output = this.outputDeserializer.fromJsonString(out.getOk());
			} catch (SerializationException exception) {
				throw new SerializationException(UnableToDeserializeOutputError, exception);
			}

			return output;
		}

	}



}
