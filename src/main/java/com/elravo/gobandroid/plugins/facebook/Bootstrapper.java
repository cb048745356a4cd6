/*
 * Assembles the Facebook plugin and exposes it through the interop layer. bootstrap first builds
 * the JSON serializers and deserializers and the sender that pushes access-token changes. It then
 * creates one Plugin and registers four asynchronous handlers (get token, log in, log out, get
 * friends), each delegating to that plugin. Last, it subscribes the plugin to activity lifecycle
 * events. That subscription matters: the plugin gets its Activity, callback manager and token
 * tracking in onActivityCreated, and login results reach it through onActivityResult.
 */
package com.elravo.gobandroid.plugins.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.elravo.gobandroid.plugins.common.IActivityLifecycleCallbacks;
import com.elravo.gobandroid.plugins.common.ILifecycleEventsBroadcaster;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.Optional;
import com.elravo.gobandroid.plugins.interop.OptionalJsonSerializer;
import com.elravo.gobandroid.plugins.interop.Result;
import com.elravo.gobandroid.plugins.interop.ResultJsonSerializer;

public final class Bootstrapper {
    private final ILifecycleEventsBroadcaster lifecycleEventsBroadcaster;
    private final IHandlerRegistry handlerRegistry;
    private final ISenderFactory senderFactory;

    public Bootstrapper(
            ILifecycleEventsBroadcaster lifecycleEventsBroadcaster,
            IHandlerRegistry handlerRegistry,
            ISenderFactory senderFactory) {
        this.lifecycleEventsBroadcaster = lifecycleEventsBroadcaster;
        this.handlerRegistry = handlerRegistry;
        this.senderFactory = senderFactory;
    }

    public void bootstrap() {
        // One Optional serializer serves both the get-token reply and the token-changed sender, so
        // both carry the same JSON shape.
        final OptionalJsonSerializer<AccessToken> optionalAccessTokenSerializer =
                new OptionalJsonSerializer<>(new AccessTokenJsonSerializer());
        // Login replies are Results: the AccessToken on success, an Error otherwise. Friend lists
        // use the same Result wrapper around a FacebookUserArray.
        final ResultJsonSerializer<AccessToken> accessTokenResultSerializer =
                new ResultJsonSerializer<>(new AccessTokenJsonSerializer());
        final ResultJsonSerializer<FacebookUserArray> usersArrayResultSerializer =
                new ResultJsonSerializer<>(new FacebookUserArrayJsonSerializer());

        final LogInArgsJsonDeserializer logInArgsDeserializer =
                new LogInArgsJsonDeserializer();
        final GetFriendsArgsJsonDeserializer getFriendsArgsDeserializer =
                new GetFriendsArgsJsonDeserializer();

        // Created before the Plugin because the plugin's token tracker takes this sender at
        // construction.
        final ISenderFactory.ISyncInSender<Optional<AccessToken>> accessTokenChangedSender =
                senderFactory.createSyncInSender(
                        Endpoints.AccessTokenChanged,
                        optionalAccessTokenSerializer);

        // A single Plugin instance serves every handler and the lifecycle listener, so login state
        // and the callback manager live in one place.
        final Plugin plugin = new Plugin(accessTokenChangedSender);

        // Async handlers get a resolver and answer later. Each handler here only forwards to the
        // plugin, which decides when to resolve.
        handlerRegistry.registerAsyncOutHandler(
                Endpoints.GetAccessToken,
                optionalAccessTokenSerializer,
                new IHandlerRegistry.IAsyncOutHandler<Optional<AccessToken>>() {
                    @Override
                    public void Invoke(IHandlerRegistry.IResolverOut<Optional<AccessToken>> resolver) {
                        plugin.getAccessToken(resolver);
                    }
                });

        handlerRegistry.registerAsyncInOutHandler(
                Endpoints.LogIn,
                logInArgsDeserializer,
                accessTokenResultSerializer,
                new IHandlerRegistry.IAsyncInOutHandler<LogInArgs, Result<AccessToken, Error>>() {
                    @Override
                    public void Invoke(
                            LogInArgs logInArgs, IHandlerRegistry.IResolverOut<Result<AccessToken, Error>> resolver) {
                        plugin.logIn(logInArgs, resolver);
                    }
                });

        // LogOut has no input and returns only completion, so it uses the plain async handler and
        // resolver.
        handlerRegistry.registerAsyncHandler(
                Endpoints.LogOut,
                new IHandlerRegistry.IAsyncHandler() {
                    @Override
                    public void Invoke(IHandlerRegistry.IResolver resolver) {
                        plugin.logOut(resolver);
                    }
                });

        handlerRegistry.registerAsyncInOutHandler(
                Endpoints.GetFriends,
                getFriendsArgsDeserializer,
                usersArrayResultSerializer,
                new IHandlerRegistry.IAsyncInOutHandler<GetFriendsArgs, Result<FacebookUserArray, Error>>() {
                    @Override
                    public void Invoke(GetFriendsArgs getFriendsArgs, IHandlerRegistry.IResolverOut<Result<FacebookUserArray, Error>> resolver) {
                        plugin.getFriends(getFriendsArgs, resolver);
                    }
                });

        // Only result, create and destroy events are forwarded. The other callbacks are left empty
        // because the plugin has nothing to do for them.
        lifecycleEventsBroadcaster.addListener(new IActivityLifecycleCallbacks() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Login results come back here. The plugin passes them to its Facebook callback
                // manager, which must already exist from onActivityCreated.
                plugin.onActivityResult(activity, requestCode, resultCode, data);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Hands the plugin the Activity that login needs, starts token tracking and
                // registers the login callback.
                plugin.onActivityCreated(activity, bundle);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Stops token tracking so no more changes are pushed for this activity.
                plugin.onActivityDestroyed(activity);
            }

            @Override
            public void onActivityNewIntent(Activity activity, Intent intent) {}

            @Override
            public void onActivityPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}
        });
    }
}
