/*
 * Routes incoming requests by endpoint name to registered handlers, wrapping each typed handler in
 * an adapter that deals in JSON strings. A register method builds the adapter around the caller's
 * serializers and stores it in the sync or async map, replacing any earlier entry for that
 * endpoint. onRequestSync looks up the adapter and returns its Result directly. onRequestAsync
 * instead passes the adapter the requestId, and the answer travels later through
 * external.resolveRequest, sent either by the adapter on input errors or by a Resolver handed to
 * the user handler. The two maps are separate, so one endpoint name can have both a sync and an
 * async handler.
 */
package com.elravo.gobandroid.plugins.interop;

import java.util.HashMap;

final class HandlerRegistry implements IHandlerRegistry, IInternalRequestSyncHandler, IInternalRequestAsyncHandler {
    /**
     * Prefixes for serialization failures, always paired with code 1001; adapters append the
     * exception message after one space, so a message of "bad token" yields "Unable to deserialize
     * input. bad token".
     */
    static final String UnableToDeserializeInputError = "Unable to deserialize input.";
    static final String UnableToSerializeOutputError = "Unable to serialize output.";

    /**
     * Each map is also its own lock: every put and get on it runs inside synchronized on the map,
     * because HashMap alone gives no thread safety.
     */
    private final HashMap<String, IInternalSyncHandler> syncHandlers = new HashMap<>();
    private final HashMap<String, IInternalAsyncHandler> asyncHandlers = new HashMap<>();
    /**
     * Outgoing channel through which every async result is delivered, including lookup and
     * deserialization errors.
     */
    private final IExternal external;

    HandlerRegistry(IExternal external) {
        this.external = external;
    }

    @Override
    public Result<String, Error> onRequestSync(String endpoint, String input) {
        // Checked before the lookup so the error can say the endpoint is null, rather than
        // formatting null into the not-found message.
        if (endpoint == null) {
            return Result.Err(new Error(1002, "Handler not found. Endpoint is null."));
        }
        final IInternalSyncHandler handler = getSyncHandler(endpoint);
        if (handler == null) {
            return Result.Err(new Error(1002, String.format("Handler not found. endpoint:%s.", endpoint)));
        }
        // The adapter's Result is returned unchanged; an exception thrown by the user handler is
        // not caught here and reaches the caller.
        return handler.Handle(input);
    }

    @Override
    public void onRequestAsync(int requestId, String endpoint, String input) {
        // Async errors cannot be returned, so they are delivered through external.resolveRequest
        // under the same requestId, giving the requester one answer for this failure.
        if (endpoint == null) {
            Result<String, Error> result = Result.Err(new Error(1002, "Handler not found. Endpoint is null."));
            external.resolveRequest(requestId, result);
            return;
        }

        IInternalAsyncHandler handler = getAsyncHandler(endpoint);
        if (handler == null) {
            Result<String, Error> result = Result.Err(new Error(1002, String.format("Handler not found. endpoint:%s.", endpoint)));
            external.resolveRequest(requestId, result);
            return;
        }
        // From here on, the adapter, or the user handler through its resolver, is responsible for
        // resolving requestId; this method sends nothing more.
        handler.Handle(requestId, input);
    }

    @Override
    public void registerSyncHandler(String endpoint, ISyncHandler handler) {
        // Registering an endpoint that already exists replaces the previous handler of the same
        // kind.
        synchronized (syncHandlers){
            syncHandlers.put(endpoint, new InternalSyncHandler(handler));
        }
    }

    @Override
    public <TInput> void registerSyncInHandler(String endpoint, JsonDeserializer<TInput> deserializer, ISyncInHandler<TInput> handler) {
        synchronized (syncHandlers){
            syncHandlers.put(endpoint, new InternalSyncInHandler<>(deserializer, handler));
        }
    }

    @Override
    public <TOutput> void registerSyncOutHandler(String endpoint, JsonSerializer<TOutput> outputSerializer, ISyncOutHandler<TOutput> handler) {
        synchronized (syncHandlers){
            syncHandlers.put(endpoint, new InternalSyncOutHandler<>(outputSerializer, handler));
        }
    }

    @Override
    public <TInput, TOutput> void registerSyncInOutHandler(String endpoint, JsonDeserializer<TInput> inputDeserializer, JsonSerializer<TOutput> outputSerializer, ISyncInOutHandler<TInput, TOutput> handler) {
        synchronized (syncHandlers){
            syncHandlers.put(endpoint, new InternalSyncInOutHandler<>(inputDeserializer, outputSerializer, handler));
        }
    }

    @Override
    public void registerAsyncHandler(String endpoint, IAsyncHandler handler) {
        synchronized (asyncHandlers){
            // The adapter keeps the registry's external, so its resolutions go out through the
            // same channel as lookup errors.
            asyncHandlers.put(endpoint, new InternalAsyncHandler(external, handler));
        }
    }

    @Override
    public <TInput> void registerAsyncInHandler(String endpoint, JsonDeserializer<TInput> deserializer, IAsyncInHandler<TInput> handler) {
        synchronized (asyncHandlers){
            asyncHandlers.put(endpoint, new InternalAsyncInHandler<>(external, deserializer, handler));
        }
    }

    @Override
    public <TOutput> void registerAsyncOutHandler(String endpoint, JsonSerializer<TOutput> outputSerializer, IAsyncOutHandler<TOutput> handler) {
        synchronized (asyncHandlers){
            asyncHandlers.put(endpoint, new InternalAsyncOutHandler<>(external, outputSerializer, handler));
        }
    }

    @Override
    public <TInput, TOutput> void registerAsyncInOutHandler(String endpoint, JsonDeserializer<TInput> inputDeserializer, JsonSerializer<TOutput> outputSerializer, IAsyncInOutHandler<TInput, TOutput> handler) {
        synchronized (asyncHandlers){
            asyncHandlers.put(endpoint, new InternalAsyncInOutHandler<>(external, inputDeserializer, outputSerializer, handler));
        }
    }

    /**
     * Returns null for an unknown endpoint; the callers turn that into a 1002 not-found error.
     */
    private IInternalSyncHandler getSyncHandler(String endpoint) {
        IInternalSyncHandler handler;
        synchronized (syncHandlers) {
            handler = syncHandlers.get(endpoint);
        }
        return handler;
    }

    private IInternalAsyncHandler getAsyncHandler(String endpoint) {
        IInternalAsyncHandler handler;
        synchronized (asyncHandlers) {
            handler = asyncHandlers.get(endpoint);
        }
        return handler;
    }

    /**
     * Common string-based shape that every sync adapter presents, whatever the typed signature of
     * the handler it wraps.
     */
    private interface IInternalSyncHandler {
        Result<String, Error> Handle(String input);
    }

    /**
     * Async counterpart: Handle returns nothing, and the requestId carries the answer back later
     * through external.
     */
    private interface IInternalAsyncHandler {
        void Handle(int requestId, String input);
    }

    /**
     * Wraps a handler with neither input nor output: the incoming string is ignored, and success
     * is reported as Ok(null) after the handler returns.
     */
    private final class InternalSyncHandler implements IInternalSyncHandler {
        private final HandlerRegistry.ISyncHandler handler;

        InternalSyncHandler(ISyncHandler handler) {
            this.handler = handler;
        }

        @Override
        public Result<String, Error> Handle(String input) {
            handler.Invoke();
            //noinspection ConstantConditions
            return Result.Ok(null);
        }
    }

    /**
     * Deserializes the input before calling the handler; if that fails, the handler is never
     * invoked and a 1001 error is returned instead.
     */
    private final class InternalSyncInHandler<TInput> implements IInternalSyncHandler {
        private final JsonDeserializer<TInput> inputDeserializer;
        private final ISyncInHandler<TInput> handler;

        InternalSyncInHandler(JsonDeserializer<TInput> inputDeserializer, ISyncInHandler<TInput> handler) {
            this.inputDeserializer = inputDeserializer;
            this.handler = handler;
        }

        @Override
        public Result<String, Error> Handle(String input) {
            TInput object;
            try {
                object = inputDeserializer.fromJsonString(input);
            } catch (SerializationException e) {
                return Result.Err(new Error(1001, String.format("%s %s", UnableToDeserializeInputError, e.getMessage())));
            }
            handler.Invoke(object);
            //noinspection ConstantConditions
            return Result.Ok(null);
        }
    }

    /**
     * Ignores the incoming string and serializes whatever the handler returns; a serialization
     * failure becomes a 1001 error after the handler has already run.
     */
    private final class InternalSyncOutHandler<TOutput> implements IInternalSyncHandler {
        private final JsonSerializer<TOutput> outputSerializer;
        private final ISyncOutHandler<TOutput> handler;

        InternalSyncOutHandler(JsonSerializer<TOutput> outputSerializer, ISyncOutHandler<TOutput> handler) {
            this.outputSerializer = outputSerializer;
            this.handler = handler;
        }

        @Override
        public Result<String, Error> Handle(String input) {
            TOutput output = handler.Invoke();
            try {
                return Result.Ok(outputSerializer.toJsonString(output));
            } catch (SerializationException e) {
                return Result.Err(new Error(1001, String.format("%s %s", UnableToSerializeOutputError, e.getMessage())));
            }
        }
    }

    /**
     * Runs two conversions around the handler. A deserialization failure stops before the handler
     * runs, while a serialization failure is reported after it has run, so its side effects have
     * already happened.
     */
    private final class InternalSyncInOutHandler<TInput, TOutput> implements IInternalSyncHandler {
        private final JsonDeserializer<TInput> inputDeserializer;
        private final JsonSerializer<TOutput> outputSerializer;
        private final ISyncInOutHandler<TInput, TOutput> handler;

        InternalSyncInOutHandler(JsonDeserializer<TInput> inputDeserializer, JsonSerializer<TOutput> outputSerializer, ISyncInOutHandler<TInput, TOutput> handler) {
            this.inputDeserializer = inputDeserializer;
            this.outputSerializer = outputSerializer;
            this.handler = handler;
        }

        @Override
        public Result<String, Error> Handle(String input) {
            TInput inputObject;
            try {
                inputObject = inputDeserializer.fromJsonString(input);
            } catch (SerializationException e) {
                return Result.Err(new Error(1001, String.format("%s %s", UnableToDeserializeInputError, e.getMessage())));
            }
            TOutput output = handler.Invoke(inputObject);
            try {
                return Result.Ok(outputSerializer.toJsonString(output));
            } catch (SerializationException e) {
                return Result.Err(new Error(1001, String.format("%s %s", UnableToSerializeOutputError, e.getMessage())));
            }
        }
    }

    /**
     * Ignores the input and gives the handler a Resolver bound to requestId, which the handler
     * uses to send Ok(null) when done.
     */
    private final class InternalAsyncHandler implements IInternalAsyncHandler {
        private final IExternal external;
        private final IAsyncHandler handler;

        InternalAsyncHandler(IExternal external, IAsyncHandler handler) {
            this.external = external;
            this.handler = handler;
        }

        @Override
        public void Handle(int requestId, String input) {
            handler.Invoke(new Resolver(external, requestId));
        }
    }

    /**
     * On bad input, the request is resolved immediately with a 1001 error and the user handler
     * never sees it; otherwise the handler receives the object and a Resolver.
     */
    private final class InternalAsyncInHandler<TInput> implements IInternalAsyncHandler {
        private final IExternal external;
        private final JsonDeserializer<TInput> inputDeserializer;
        private final IAsyncInHandler<TInput> handler;

        InternalAsyncInHandler(IExternal external, JsonDeserializer<TInput> inputDeserializer, IAsyncInHandler<TInput> handler) {
            this.external = external;
            this.inputDeserializer = inputDeserializer;
            this.handler = handler;
        }

        @Override
        public void Handle(int requestId, String input) {
            TInput object;
            try {
                object = inputDeserializer.fromJsonString(input);
            } catch (SerializationException e) {
                Result<String, Error> result = Result.Err(new Error(1001, String.format("%s %s", UnableToDeserializeInputError, e.getMessage())));
                external.resolveRequest(requestId, result);
                return;
            }
            handler.Invoke(object, new Resolver(external, requestId));
        }
    }

    /**
     * Gives the handler a ResolverOut that serializes the value passed to resolve; the incoming
     * string is not read.
     */
    private final class InternalAsyncOutHandler<TOutput> implements IInternalAsyncHandler {
        private final IExternal external;
        private final JsonSerializer<TOutput> outputSerializer;
        private final IAsyncOutHandler<TOutput> handler;

        InternalAsyncOutHandler(IExternal external, JsonSerializer<TOutput> outputSerializer, IAsyncOutHandler<TOutput> handler) {
            this.external = external;
            this.outputSerializer = outputSerializer;
            this.handler = handler;
        }

        @Override
        public void Handle(int requestId, String input) {
            handler.Invoke(new ResolverOut<>(external, requestId, outputSerializer));
        }
    }

    /**
     * Combines both: input is deserialized up front, with an immediate 1001 resolution on failure,
     * and output is serialized when the handler calls its ResolverOut.
     */
    private final class InternalAsyncInOutHandler<TInput, TOutput> implements IInternalAsyncHandler {
        private final IExternal external;
        private final JsonDeserializer<TInput> inputDeserializer;
        private final JsonSerializer<TOutput> outputSerializer;
        private final IAsyncInOutHandler<TInput, TOutput> handler;

        InternalAsyncInOutHandler(IExternal external, JsonDeserializer<TInput> inputDeserializer, JsonSerializer<TOutput> outputSerializer, IAsyncInOutHandler<TInput, TOutput> handler) {
            this.external = external;
            this.inputDeserializer = inputDeserializer;
            this.outputSerializer = outputSerializer;
            this.handler = handler;
        }

        @Override
        public void Handle(int requestId, String input) {
            TInput inputObject;
            try {
                inputObject = inputDeserializer.fromJsonString(input);
            } catch (SerializationException e) {
                Result<String, Error> result = Result.Err(new Error(1001, String.format("%s %s", UnableToDeserializeInputError, e.getMessage())));
                external.resolveRequest(requestId, result);
                return;
            }
            handler.Invoke(inputObject, new ResolverOut<>(external, requestId, outputSerializer));
        }
    }

    /**
     * One-shot completion for a single requestId: resolve throws UnsupportedOperationException on
     * a second call, whereas tryResolve returns false, and either way only the first call reaches
     * external.
     */
    private final class Resolver implements IResolver {
        private boolean resolved;
        private final int requestId;
        private final IExternal external;

        Resolver(IExternal external, int requestId) {
            this.requestId = requestId;
            this.external = external;
        }

        @Override
        public void resolve() {
            if (resolved) {
                throw new UnsupportedOperationException("Already resolved.");
            }
            ResolveInternal();
        }

        @Override
        public boolean tryResolve() {
            if (resolved) {
                return false;
            }
            ResolveInternal();
            return true;
        }

        /**
         * The flag is set before sending, so even if external.resolveRequest throws, later calls
         * still see the request as resolved.
         */
        private void ResolveInternal() {
            resolved = true;
            Result<String, Error> result = Result.Ok(null);
            external.resolveRequest(requestId, result);
        }
    }

    /**
     * Same one-shot rules as Resolver, but the value is serialized first; a serialization failure
     * still uses up the single resolution and sends a 1001 error in place of the value.
     */
    private final class ResolverOut<T> implements IResolverOut<T> {
        private boolean resolved;
        private final int requestId;
        private final IExternal external;
        private final JsonSerializer<T> outputSerializer;

        ResolverOut(IExternal external, int requestId, JsonSerializer<T> outputSerializer) {
            this.requestId = requestId;
            this.external = external;
            this.outputSerializer = outputSerializer;
        }

        @Override
        public void resolve(T output) {
            if (resolved) {
                throw new UnsupportedOperationException("Already resolved.");
            }
            ResolveInternal(output);
        }

        @Override
        public boolean tryResolve(T output) {
            if (resolved) {
                return false;
            }
            ResolveInternal(output);
            return true;
        }

        private void ResolveInternal(T output) {
            resolved = true;
            Result<String, Error> result;
            try {
                result = Result.Ok(outputSerializer.toJsonString(output));
            } catch (SerializationException e) {
                result = Result.Err(new Error(1001, String.format("%s %s", UnableToSerializeOutputError, e.getMessage())));
            }
            external.resolveRequest(requestId, result);
        }
    }
}
