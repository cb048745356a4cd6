/*
 * Stand-in for a Google Sign-In account (a sign-in service): the device account that the
 * sign-in screen stand-in grants, with a server auth code made for the requesting client.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

public class GoogleSignInAccount {
    private static final String PREFERENCES = "google_sign_in";

    final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public String getId() {
        return Integer.toUnsignedString(email.hashCode());
    }

    static GoogleSignInAccount grant(String email, GoogleSignInOptions options) {
        String code = options.serverAuthCodeClientId == null ? null
                : "4/" + Integer.toHexString((email + options.serverAuthCodeClientId + System.nanoTime()).hashCode());
        return new GoogleSignInAccount(email, code);
    }

    static SharedPreferences signedIn(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
