package com.elravo.gobandroid.plugins.interop;

/**
 * Each sender is bound to a single endpoint and performs a blocking request. Failures surface as
 * checked exceptions rather than Result values. HandlerNotFoundException means the other side has
 * no handler registered for the endpoint. SerializationException can come from encoding the input
 * with the input serializer or from decoding the reply with the output deserializer. Anything
 * else, including platform-specific errors, arrives as UnknownErrorException. The factory methods
 * only create senders, and nothing is sent until send is called. Senders with no output discard
 * whatever value the other side returns.
 */
public interface ISenderFactory {
    /**
     * Creates new sender to request something with no input or output.
     * @param endpoint endpoint where the data will be sent
     * @return Sender
     */
    ISyncSender getSyncSender(String endpoint);

    /**
     * Creates new sender to request something with input but no output.
     * @param endpoint endpoint where the data will be sent
     * @param inputSerializer input serializer
     * @param <TInput> input data type
     * @return Sender
     */
    <TInput> ISyncInSender<TInput> createSyncInSender(String endpoint, JsonSerializer<TInput> inputSerializer);

    /**
     * Creates new sender to request something with no input but with output.
     * @param endpoint endpoint where the data will be sent
     * @param outputDeserializer output deserializer
     * @param <TOutput> output data type
     * @return Sender
     */
    <TOutput> ISyncOutSender<TOutput> createSyncOutSender(String endpoint, JsonDeserializer<TOutput> outputDeserializer);

    /**
     * Creates new sender to request something with input and output.
     * @param endpoint endpoint where the data will be sent
     * @param inputSerializer input serializer
     * @param outputDeserializer output deserializer
     * @param <TInput> input data type
     * @param <TOutput> output data type
     * @return Sender
     */
    <TInput, TOutput> ISyncInOutSender<TInput, TOutput> createSyncInOutSender(String endpoint, JsonSerializer<TInput> inputSerializer, JsonDeserializer<TOutput> outputDeserializer);

    /**
     * Takes no input and returns no output.
     */
    interface ISyncSender {
        /**
         * Sends request
         * @throws HandlerNotFoundException Handler not found
         * @throws SerializationException Serialization error
         * @throws UnknownErrorException Unknown error. Used for platform-specific errors or unexpected errors.
         */
        void send()
                throws HandlerNotFoundException, SerializationException, UnknownErrorException;
    }

    /**
     * The input is serialized with the serializer given to the factory before it is sent.
     */
    interface ISyncInSender<TInput> {
        /**
         * Sends request
         * @param input input data
         * @throws HandlerNotFoundException Handler not found
         * @throws SerializationException Serialization error
         * @throws UnknownErrorException Unknown error. Used for platform-specific errors or unexpected errors.
         */
        void send(TInput input)
                throws HandlerNotFoundException, SerializationException, UnknownErrorException;
    }

    /**
     * The reply string is parsed with the output deserializer given to the factory.
     */
    interface ISyncOutSender<TOutput> {
        /**
         * Sends request
         * @return output data
         * @throws HandlerNotFoundException Handler not found
         * @throws SerializationException Serialization error
         * @throws UnknownErrorException Unknown error. Used for platform-specific errors or unexpected errors.
         */
        TOutput send()
                throws HandlerNotFoundException, SerializationException, UnknownErrorException;
    }

    /**
     * Serializes the input, sends it, then deserializes the reply.
     */
    interface ISyncInOutSender<TInput, TOutput> {
        /**
         * Sends request
         * @param input input data
         * @return output data
         * @throws HandlerNotFoundException Handler not found
         * @throws SerializationException Serialization error
         * @throws UnknownErrorException Unknown error. Used for platform-specific errors or unexpected errors.
         */
        TOutput send(TInput input)
                throws HandlerNotFoundException, SerializationException, UnknownErrorException;
    }
}
