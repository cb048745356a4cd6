/*
 * Stand-in for the ElteNix push SDK's message service (outside service), which Firebase Cloud
 * Messaging starts with each push: the payload's notification is filled by the SDK's
 * NotificationResource and shown; tapping it opens PushOpenActivity with the payload.
 */
package com.eltenix.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.eltenix.push.logic.notification.NotificationResource;
import com.eltenix.push.support.v4.app.NotificationCompat;

public class PushMessagingService extends Service {
    static final String CHANNEL = "eltenix_push";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle payload = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        PushStandIn.record("push received: " + payload);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        int id = payload.getString("_k", "0").hashCode();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setContentIntent(PendingIntent.getActivity(this, id, new Intent(this, PushOpenActivity.class).putExtras(payload),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        new NotificationResource(getApplicationContext()).fillNotification(builder, payload);
        manager.notify(id, builder.build());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
