/*
 * Stand-in for Google Sign-In's client (a sign-in service). Interactive sign-in goes through the
 * sign-in screen stand-in; silent sign-in succeeds for the account last signed in on this device
 * and fails with SIGN_IN_REQUIRED after a sign-out or before any sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        String email = GoogleSignInAccount.signedIn(activity).getString("email", null);
        if (email == null) {
            return Task.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Task.forResult(GoogleSignInAccount.grant(email, options));
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInActivity.class)
                .putExtra("scope", options.scope)
                .putExtra("id_token_client", options.idTokenClientId)
                .putExtra("server_auth_code_client", options.serverAuthCodeClientId);
    }

    static GoogleSignInOptions options(Intent intent) {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(intent.getStringExtra("id_token_client"))
                .requestServerAuthCode(intent.getStringExtra("server_auth_code_client"))
                .build();
    }

    public Task<Void> signOut() {
        GoogleSignInAccount.signedIn(activity).edit().remove("email").commit();
        return Task.forResult(null);
    }
}
