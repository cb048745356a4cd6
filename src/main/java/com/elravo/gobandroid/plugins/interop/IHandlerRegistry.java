/*
 * Registration surface for incoming requests, with four synchronous and four asynchronous methods
 * that differ only in whether the JSON input is deserialized into TInput and whether a TOutput is
 * serialized back. The nested interfaces are the handler shapes these methods accept. Sync
 * handlers finish when Invoke returns, while async ones receive a resolver and report completion
 * through it, at any time after Invoke.
 */
package com.elravo.gobandroid.plugins.interop;

public interface IHandlerRegistry {
    void registerSyncHandler(String endpoint, ISyncHandler handler);
    <TInput> void registerSyncInHandler(String endpoint, JsonDeserializer<TInput> inputDeserializer, ISyncInHandler<TInput> handler);
    <TOutput> void registerSyncOutHandler(String endpoint, JsonSerializer<TOutput> outputSerializer, ISyncOutHandler<TOutput> handler);
    <TInput, TOutput> void registerSyncInOutHandler(String endpoint, JsonDeserializer<TInput> inputDeserializer, JsonSerializer<TOutput> outputSerializer, ISyncInOutHandler<TInput, TOutput> handler);
    void registerAsyncHandler(String endpoint, IAsyncHandler handler);
    <TInput> void registerAsyncInHandler(String endpoint, JsonDeserializer<TInput> inputDeserializer, IAsyncInHandler<TInput> handler);
    <TOutput> void registerAsyncOutHandler(String endpoint, JsonSerializer<TOutput> outputSerializer, IAsyncOutHandler<TOutput> handler);
    <TInput, TOutput> void registerAsyncInOutHandler(String endpoint, JsonDeserializer<TInput> inputDeserializer, JsonSerializer<TOutput> outputSerializer, IAsyncInOutHandler<TInput, TOutput> handler);

    interface ISyncHandler {
        void Invoke();
    }

    interface ISyncInHandler<TInput> {
        void Invoke(TInput input);
    }

    interface ISyncOutHandler<TOutput> {
        TOutput Invoke();
    }

    interface ISyncInOutHandler<TInput, TOutput> {
        TOutput Invoke(TInput input);
    }

    interface IAsyncHandler {
        void Invoke(IResolver resolver);
    }

    interface IAsyncInHandler<TInput> {
        void Invoke(TInput input, IResolver resolver);
    }

    interface IAsyncOutHandler<TOutput> {
        void Invoke(IResolverOut<TOutput> resolver);
    }

    interface IAsyncInOutHandler<TInput, TOutput> {
        void Invoke(TInput input, IResolverOut<TOutput> resolver);
    }

    /**
     * In the registry's implementation, resolve throws on a second call, while tryResolve reports
     * the same case by returning false.
     */
    interface IResolver {
        void resolve();
        boolean tryResolve();
    }

    /**
     * Same contract, carrying a value that is serialized before it is sent.
     */
    interface IResolverOut<TResult> {
        void resolve(TResult result);
        boolean tryResolve(TResult result);
    }
}
