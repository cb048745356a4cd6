/*
 * Stand-in for the VK SDK's authorisation screen (a sign-in service): it grants at once a token
 * for the scopes asked, for the user of the VK data file (-Dvk.data) or a new user id without one.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.VKRequest;

import java.util.UUID;

public class VKServiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = VKRequest.data().optJSONObject("user") != null
                ? VKRequest.data().optJSONObject("user").optString("id") : String.valueOf(Math.abs(UUID.randomUUID().hashCode()));
        setResult(RESULT_OK, new Intent()
                .putExtra("access_token", UUID.randomUUID().toString().replace("-", ""))
                .putExtra("user_id", userId)
                .putExtra("scopes", getIntent().getStringArrayExtra("scopes")));
        finish();
    }
}
