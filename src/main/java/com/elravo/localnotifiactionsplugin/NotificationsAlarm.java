/*
 * Receives the alarm broadcasts set up by NotificationHelper, reads the title, text, icons,
 * colours, group and sound and vibration switches from the intent's extras, and posts a
 * notification. Tapping the notification opens the activity class named in the extras.
 */
package com.elravo.localnotifiactionsplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationsAlarm extends BroadcastReceiver {

	/**
	 * These extra keys are shared with NotificationHelper; the sender and the receiver must use
	 * the same constants.
	 */
	public static final String NOTIFIACTION_TITLE_KEY =  "TITLE";
	public static final String NOTIFIACTION_TEXT_KEY =  "TEXT";
	public static final String NOTIFIACTION_SUMMARY_KEY =  "SUMMARY";
	public static final String NOTIFIACTION_ID_KEY =  "NOTIFIACTION_ID";
	public static final String NOTIFIACTION_ICON_KEY =  "ICON";
	public static final String NOTIFIACTION_LARGEICON_KEY =  "LARGEICON";
	public static final String NOTIFIACTION_CLASS_KEY =  "CLASS";
	public static final String NOTIFIACTION_COLOR_KEY =  "COLOR";
	public static final String NOTIFIACTION_GROUP_KEY =  "GROUP";
	public static final String NOTIFIACTION_LIGHTSCOLOR_KEY =  "LIGHTSCOLOR";
	public static final String NOTIFIACTION_VIBRATE_KEY = "VIBRATE";
    public static final String NOTIFIACTION_SOUND_KEY = "SOUND";


	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NotificationsAlarm", "onReceive");
		
		// Any exception, such as Class.forName receiving a null name when the class extra is
		// missing, is logged and no notification is posted.
		try {
	        NotificationManager notificationManager = (NotificationManager)
	          context.getSystemService(Context.NOTIFICATION_SERVICE);

	      
	        Class<?> launchClass = Class.forName(intent.getStringExtra(NOTIFIACTION_CLASS_KEY));
	        
	        Intent notificationIntent = new Intent(context, launchClass);
	        
	        Resources res = context.getResources();
	        
	        // A missing ID falls back to 0, and the colours and switches below likewise default to
	        // 0 or false.
	        int notificationID = intent.getIntExtra(NOTIFIACTION_ID_KEY, 0);
	        String notificationTitle = intent.getStringExtra(NOTIFIACTION_TITLE_KEY);
	        String notificationText = intent.getStringExtra(NOTIFIACTION_TEXT_KEY);
	        String notificationSummary = intent.getStringExtra(NOTIFIACTION_SUMMARY_KEY);
	        String notificationGroup = intent.getStringExtra(NOTIFIACTION_GROUP_KEY);
	        String notificationSmallIcon = intent.getStringExtra(NOTIFIACTION_ICON_KEY);
	        String notificationLargeIcon = intent.getStringExtra(NOTIFIACTION_LARGEICON_KEY);
	        int notificationColor = intent.getIntExtra(NOTIFIACTION_COLOR_KEY, 0);
	        int notificationlightsColor = intent.getIntExtra(NOTIFIACTION_LIGHTSCOLOR_KEY, 0);
	        Boolean sound = intent.getBooleanExtra(NOTIFIACTION_SOUND_KEY, false);
	        Boolean vibrate = intent.getBooleanExtra(NOTIFIACTION_VIBRATE_KEY, false);

	        // The request code is 0 with no flags, and the intent carries no extras, so every
	        // notification opens its activity the same way.
	        PendingIntent contentIntent = PendingIntent.getActivity(context,
	          0, notificationIntent,
	          0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent);
            // The title doubles as the ticker text.
            builder.setTicker(notificationTitle);

            // Icons are looked up by resource name in the "drawable" folder of the app's own
            // package; getIdentifier returns 0 for an unknown name.
            if (notificationSmallIcon != null && notificationSmallIcon.length() > 0)
                builder.setSmallIcon(res.getIdentifier(notificationSmallIcon, "drawable", context.getPackageName()));
            if (notificationLargeIcon != null && notificationLargeIcon.length() > 0)
                builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(notificationLargeIcon, "drawable", context.getPackageName())));
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationText);
            // The notification is removed when the user taps it.
            builder.setAutoCancel(true);
            // Any colour but 0 is applied; opaque ARGB colours are negative ints.
            if (notificationColor != 0) builder.setColor(notificationColor);
            if (notificationGroup != null && notificationGroup.length() > 0)
                builder.setGroup(notificationGroup);
            if (sound) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // The vibration pattern waits 10 ms, then vibrates for 1000 ms.
            if (vibrate) builder.setVibrate(new long[]{10, 1000});
            // The LED turns on for 10 ms and off for 1000 ms in the given colour; 0 leaves the
            // lights unset.
            if (notificationlightsColor != 0) builder.setLights(notificationlightsColor, 10, 1000);
            Notification notification = builder.build();
            // Each notification is posted under its own ID, whatever its group.
            notificationManager.notify(notificationID, notification);
	      } catch (Exception ex){
	    	  // Failures are only logged, because a broadcast receiver has no caller to report
	    	  // them to.
	    	  Log.e("NotificationsAlarm", ex.toString());
	      }
	}
}
