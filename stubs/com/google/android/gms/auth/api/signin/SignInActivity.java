/*
 * Stand-in for Google Sign-In's account picker screen (a sign-in service): it grants the device
 * account that -Dgps.account names at once, or ends cancelled when the device has none.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty("gps.account");
        if (email == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("status", GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        } else {
            GoogleSignInAccount account = GoogleSignInAccount.grant(email, GoogleSignInClient.options(getIntent()));
            GoogleSignInAccount.signedIn(this).edit().putString("email", email).commit();
            setResult(RESULT_OK, new Intent().putExtra("email", email).putExtra("server_auth_code", account.getServerAuthCode()));
        }
        finish();
    }
}
