/*
 * Stand-in for Firebase Instance ID (outside service): the app instance's push token. A refresh
 * makes a new token and, as Firebase does, tells the app's instance id service.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class FirebaseInstanceId {
    public static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void refreshToken(Context context) {
        token = UUID.randomUUID().toString().replace("-", "");
        context.startService(new Intent(INSTANCE_ID_EVENT).setPackage(context.getPackageName()));
    }
}
