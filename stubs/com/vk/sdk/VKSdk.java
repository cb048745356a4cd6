/*
 * Stand-in for the VK SDK's entry class (a sign-in service). Login goes through the
 * authorisation screen stand-in; its answer becomes the current token.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 0xf1ea;

    private static Context context;

    /**
     * No app id is read here, unlike the VK SDK, which needs one in the app's resources.
     */
    public static void initialize(Context applicationContext) {
        context = applicationContext;
        System.out.println("  [vk] initialized");
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void login(Activity activity, String... scopes) {
        if (context == null) {
            throw new IllegalStateException("VKSdk.initialize() was not called.");
        }
        activity.startActivityForResult(new Intent(activity, VKServiceActivity.class).putExtra("scopes", scopes), VK_SDK_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onError(new VKError("User canceled request"));
            return true;
        }
        VKAccessToken token = new VKAccessToken();
        token.accessToken = data.getStringExtra("access_token");
        token.userId = data.getStringExtra("user_id");
        token.created = System.currentTimeMillis() / 1000L;
        String[] scopes = data.getStringArrayExtra("scopes");
        if (scopes != null) {
            java.util.Collections.addAll(token.scopes, scopes);
        }
        // The token is kept in memory only; the VK SDK also saves it.
        VKAccessToken.replace(token);
        callback.onResult(token);
        return true;
    }

    public static void logout() {
        VKAccessToken.replace(null);
    }
}
