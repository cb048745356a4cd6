/*
 * Runs the VK SDK login with three scopes. It finishes with RESULT_OK when a token comes back and
 * RESULT_CANCELED on an error.
 */
package com.elravo.gobandroid.plugins.vk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * Logs in to VK with the game's scopes and closes once the SDK has answered; Plugin.logIn then
 * reads the outcome from the SDK's login state.
 */
public class LoginActivity extends Activity {
    private static final String[] vkScopes = new String[] {
        "friends",
        "offline",
        "groups",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login starts only on first creation; a recreated activity does not launch a second login
        // and waits for the result of the first.
        if (savedInstanceState == null) {
            VKSdk.login(this, vkScopes);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(VKError error) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Results the SDK does not recognise go to the default handling, and the activity stays
        // open.
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
