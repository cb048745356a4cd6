/*
 * Stand-in for the GCM instance id of Play services (outside service): one token per sender id
 * for this app instance.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("gcm_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String senderId, String scope, Bundle extras) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String token = tokens.getString(senderId + "/" + scope, null);
        if (token == null) {
            // Made locally from the sender id and a random UUID; the real getToken fetches it from
            // GCM servers.
            token = senderId + ":" + UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(senderId + "/" + scope, token).commit();
        }
        return token;
    }
}
