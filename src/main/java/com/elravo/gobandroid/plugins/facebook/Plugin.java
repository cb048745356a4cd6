/*
 * Holds the Facebook plugin's state and routes each endpoint call to its handler. Login goes to
 * LogInHandler and friend lists to GetFriendsHandler, while token lookup and logout call the SDK
 * directly. Lifecycle calls tie the plugin to the Activity. onActivityCreated sets the login
 * Activity, starts token tracking and registers LogInHandler with LoginManager through a new
 * CallbackManager, which onActivityResult then feeds. onActivityDestroyed stops tracking.
 */
package com.elravo.gobandroid.plugins.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.Optional;
import com.elravo.gobandroid.plugins.interop.Result;

final class Plugin {
    private static final String TAG = "FacebookPlugin";

    private final LogInHandler logInHandler = new LogInHandler();
    private final GetFriendsHandler getFriendsHandler = new GetFriendsHandler();

    /**
     * Set in onActivityCreated; onActivityResult relies on that having happened first.
     */
    private CallbackManager callbackManager;

    private final AccessTokenChangeNotifier accessTokenChangeNotifier;

    Plugin(
            ISenderFactory.ISyncInSender<Optional<AccessToken>> accessTokenChangedSender) {
        accessTokenChangeNotifier = new AccessTokenChangeNotifier(accessTokenChangedSender);
    }

    void getAccessToken(IHandlerRegistry.IResolverOut<Optional<AccessToken>> resolver) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // Having no current token is reported as None, not as an error.
        if (token != null)
            resolver.resolve(Optional.Some(token));
        else
            resolver.resolve(Optional.<AccessToken>None());
    }

    void logIn(LogInArgs logInArgs, IHandlerRegistry.IResolverOut<Result<AccessToken, Error>> resolver) {
        logInHandler.logIn(logInArgs, resolver);
    }

    void logOut(IHandlerRegistry.IResolver resolver) {
        // The resolver completes right after logOut returns. While tracking, the cleared token is
        // also pushed separately as None by the notifier.
        LoginManager.getInstance().logOut();
        resolver.resolve();
    }

    void getFriends(GetFriendsArgs getFriendsArgs, IHandlerRegistry.IResolverOut<Result<FacebookUserArray, Error>> resolver) {
        getFriendsHandler.getFriends(getFriendsArgs, resolver);
    }

    void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d(TAG, "Plugin:onActivityCreated");

        logInHandler.setActivity(activity);
        accessTokenChangeNotifier.startTracking();

        // Each create makes a new CallbackManager that replaces the previous one. The login
        // handler is then registered with LoginManager against it.
        callbackManager = CallbackManager.Factory.create();

        final LoginManager instance = LoginManager.getInstance();
        instance.registerCallback(callbackManager, logInHandler);
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Plugin:onActivityResult");

        // Hands the result to the callback manager, which routes a login result to LogInHandler's
        // callbacks.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "Plugin:onActivityDestroyed");

        accessTokenChangeNotifier.stopTracking();
    }
}
