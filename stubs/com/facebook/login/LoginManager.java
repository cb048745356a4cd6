/*
 * Stand-in for the Facebook SDK's login manager (a sign-in service). A login grants at once a
 * token for the permissions asked (a generated token and user id, valid for 60 days from now),
 * makes it current and reports it through the registered callback on the main thread, as the SDK
 * does after its login screen; with no permission asked it reports an error. Logging out clears
 * the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logIn(Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (permissions == null || permissions.isEmpty()) {
                    callback.onError(new FacebookException("No permission was asked for."));
                    return;
                }
                AccessToken token = new AccessToken(
                        UUID.randomUUID().toString(),
                        String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits())),
                        new LinkedHashSet<>(permissions),
                        new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
