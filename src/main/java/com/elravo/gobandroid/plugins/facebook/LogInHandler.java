/*
 * Runs one Facebook login at a time and turns its outcome into a Result for the caller. logIn
 * needs an Activity set beforehand, and it stores the caller's resolver as pending before starting
 * LoginManager. The SDK then calls onSuccess, onCancel or onError. Each of these takes the pending
 * resolver, clears it and resolves it once. That pending resolver is the only state the call and
 * the callbacks share.
 */
package com.elravo.gobandroid.plugins.facebook;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.Result;

final class LogInHandler implements FacebookCallback<LoginResult> {
    private static final String TAG = "FacebookPlugin";

    /**
     * Set from the lifecycle; login cannot start while it is null.
     */
    private Activity activity;

    /**
     * Non-null exactly while a login is in flight. Each callback clears it, so a later login can
     * start.
     */
    private IHandlerRegistry.IResolverOut<Result<AccessToken, Error>> pendingResolver;

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    void logIn(LogInArgs logInArgs,
               IHandlerRegistry.IResolverOut<Result<AccessToken, Error>> resolver) {
        Log.d(TAG, "LogInHandler:logIn");

        if (activity == null) {
            resolver.resolve(Result.Err(new Error(
                    ErrorCodes.OPERATION_FAILED,
                    "Activity not found.")));
            return;
        } else if (pendingResolver != null) {
            resolver.resolve(Result.Err(new Error(
                    ErrorCodes.OPERATION_FAILED,
                    "Another login operation in progress..")));
            return;
        } else {
            pendingResolver = resolver;
        }

        LoginManager.getInstance().logIn(activity, logInArgs.permissions);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.d(TAG, "LoginHandler:onSuccess");

        final IHandlerRegistry.IResolverOut<Result<AccessToken, Error>> resolver = pendingResolver;
        // A callback with no pending resolver is logged and dropped, since no caller is waiting
        // for it.
        if (resolver == null) {
            Log.e(TAG, "LoginHandler:onSuccess: Unexpected internal state. Missing resolver.");
            return;
        } else {
            // Cleared before resolving, so the next logIn is accepted even if it comes from inside
            // the resolver.
            pendingResolver = null;
        }

        final AccessToken token = loginResult.getAccessToken();

        final Result<AccessToken, Error> result;

        // A success without a token is still reported to the caller as an error.
        if (token != null)
            result = Result.Ok(token);
        else
            result = Result.Err(new Error(ErrorCodes.OPERATION_FAILED, "Access token is null."));

        resolver.resolve(result);
    }

    @Override
    public void onCancel() {
        Log.d(TAG, "LoginHandler:onCancel");

        // Same take-and-clear step as onSuccess, so the cancel answers the pending caller once.
        final IHandlerRegistry.IResolverOut<Result<AccessToken, Error>> resolver = pendingResolver;
        if (resolver == null) {
            Log.e(TAG, "LoginHandler:onCancel: Unexpected internal state. Missing resolver.");
            return;
        } else {
            pendingResolver = null;
        }

        resolver.resolve(Result.Err(new Error(
                ErrorCodes.OPERATION_FAILED,
                "Log in operation canceled.")));
    }

    @Override
    public void onError(FacebookException error) {
        Log.d(TAG, "LoginHandler:onError");

        // Same take-and-clear step as onSuccess, so the error answers the pending caller once.
        final IHandlerRegistry.IResolverOut<Result<AccessToken, Error>> resolver = pendingResolver;
        if (resolver == null) {
            Log.e(TAG, "LoginHandler:onError: Unexpected internal state. Missing resolver.");
            return;
        } else {
            pendingResolver = null;
        }

        // The exception's own text goes into the message so the caller can see why the login
        // failed.
        resolver.resolve(Result.Err(new Error(
                ErrorCodes.OPERATION_FAILED,
                String.format("Log in operation failed: %s", error))));
    }
}
