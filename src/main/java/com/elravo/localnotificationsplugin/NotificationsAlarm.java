/*
 * Turns a broadcast whose extras describe a local notification into a posted notification. It
 * reads every field from the intent extras under the key constants below, resolves the activity to
 * open on tap from the class-name extra, and fills a Notification.Builder. Optional settings are
 * applied only when their extra is non-empty, non-zero or true. On Android O and later a
 * NotificationController is built first, before the builder is used with the fixed channel ID. Any
 * exception, such as a missing class name, is logged and nothing is posted.
 */
package com.elravo.localnotificationsplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

public class NotificationsAlarm extends BroadcastReceiver {

    /**
     * Extra keys the sender must use when building the broadcast intent; a missing key falls back
     * to null, 0 or false below.
     */
    public static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";
    public static final String NOTIFICATION_CLASS_KEY = "CLASS";
    public static final String NOTIFICATION_TITLE_KEY = "TITLE";
    public static final String NOTIFICATION_TEXT_KEY = "TEXT";
    public static final String NOTIFICATION_SUMMARY_KEY = "SUMMARY";
    public static final String NOTIFICATION_GROUP_KEY = "GROUP";
    public static final String NOTIFICATION_ICON_KEY = "ICON";
    public static final String NOTIFICATION_LARGEICON_KEY = "LARGEICON";
    public static final String NOTIFICATION_COLOR_KEY = "COLOR";
    public static final String NOTIFICATION_LIGHTSCOLOR_KEY = "LIGHTSCOLOR";
    public static final String NOTIFICATION_SOUND_KEY = "SOUND";
    public static final String NOTIFICATION_VIBRATE_KEY = "VIBRATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NotificationsAlarm", "onReceive");
        try {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String activityClassName = intent.getStringExtra(NOTIFICATION_CLASS_KEY);
            // Class.forName throws for a null or unknown name, so a missing CLASS extra ends in
            // the catch below with no notification.
            Class activityClass = Class.forName(activityClassName);
            Intent notificationIntent = new Intent(context, activityClass);

            Resources res = context.getResources();

            // The default of 0 means notifications sent without an ID share one slot, and
            // NotificationManager.notify replaces the earlier one.
            int id = intent.getIntExtra(NOTIFICATION_ID_KEY, 0);
            String title = intent.getStringExtra(NOTIFICATION_TITLE_KEY);
            String text = intent.getStringExtra(NOTIFICATION_TEXT_KEY);
            String summary = intent.getStringExtra(NOTIFICATION_SUMMARY_KEY);
            String group = intent.getStringExtra(NOTIFICATION_GROUP_KEY);
            String iconName = intent.getStringExtra(NOTIFICATION_ICON_KEY);
            String largeIconName = intent.getStringExtra(NOTIFICATION_LARGEICON_KEY);

            // Zero doubles as "not set" for both colors, so it is checked before calling setColor
            // and setLights.
            int color = intent.getIntExtra(NOTIFICATION_COLOR_KEY, 0);
            int ledColor = intent.getIntExtra(NOTIFICATION_LIGHTSCOLOR_KEY, 0);
            Boolean isSound = intent.getBooleanExtra(NOTIFICATION_SOUND_KEY, false);
            Boolean isVibrate = intent.getBooleanExtra(NOTIFICATION_VIBRATE_KEY, false);

            // Tapping the notification opens the activity resolved above.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            String channelId = "com.elravo.abcnotification.ONE";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Constructing the controller sets up the notification channel
                new NotificationController(context);
            }

            Notification.Builder b = new Notification.Builder(context, channelId)
                    .setContentIntent(contentIntent);

            b.setTicker(title);

            // getIdentifier returns 0 when no drawable has that name.
            if (iconName != null && iconName.length() > 0) {
                b.setSmallIcon(res.getIdentifier(iconName, "drawable", context.getPackageName()));
            }

            if (largeIconName != null && largeIconName.length() > 0) {
                b.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(largeIconName, "drawable", context.getPackageName())));
            }

            b.setContentTitle(title);
            b.setContentText(text);
            // Auto-cancel removes the notification once the user taps it.
            b.setAutoCancel(true);

            if (color != 0) {
                b.setColor(color);
            }

            if (group != null && group.length() > 0) {
                b.setGroup(group);
            }

            if (isSound) {
                b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (isVibrate) {
                // The pattern waits 10 ms and then vibrates for 1000 ms.
                b.setVibrate(new long[]{10, 1000});
            }

            if (ledColor != 0) {
                // The LED is on for 10 ms and off for 1000 ms in each cycle.
                b.setLights(ledColor, 10, 1000);
            }

            // BigTextStyle shows the full text when expanded, where the content text alone may be
            // cut to one line.
            b.setStyle(new Notification.BigTextStyle().bigText(text));

            Notification notification = b.build();

            notificationManager.notify(id, notification);

        } catch (Exception e) {
            // Errors are only logged, so a broadcaster gets no signal of failure.
            Log.e("NotificationsAlarm", e.toString());
        }

    }

}
