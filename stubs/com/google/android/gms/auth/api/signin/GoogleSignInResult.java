/*
 * Stand-in for Google Sign-In's result (a sign-in service).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final Status status;
    private final GoogleSignInAccount account;

    GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    /** Reads the answer of the sign-in screen stand-in. */
    public static GoogleSignInResult fromIntent(Intent data) {
        String email = data.getStringExtra("email");
        if (email == null) {
            return new GoogleSignInResult(new Status(data.getIntExtra("status", CommonStatusCodes.ERROR)), null);
        }
        return new GoogleSignInResult(new Status(0), new GoogleSignInAccount(email, data.getStringExtra("server_auth_code")));
    }

    /**
     * Success here rests on the account alone, not on the status code as in the SDK.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public Status getStatus() {
        return status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
