/*
 * Schedules local notifications as AlarmManager broadcasts to NotificationsAlarm, packing every
 * display option into the intent's extras. Each alarm's request-code ID is appended to a JSON
 * array in SharedPreferences. Clearing reads that array back, cancels the shown notifications, and
 * rebuilds a matching PendingIntent for each ID to cancel its alarm.
 */
package com.elravo.localnotifiactionsplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;

public class NotificationHelper {


	private static final long MILLIS_PER_SECOND = 1000;
	/**
	 * One preferences file holds a single key whose value is a JSON array of IDs, such as
	 * "[0,1,2]".
	 */
	private static final String NOTIFICATIONS_PREFS = "NotificationsPrefs";
	private static final String NOTIFICATIONS_IDS_PREFS = "NotificationsIDS";

	/**
	 * Used as the PendingIntent request code; it must stay unique among live alarms, or
	 * FLAG_UPDATE_CURRENT overwrites an earlier one. It is reset to 0 when IDs are read back, and
	 * goes on after the saved IDs when a notification is scheduled.
	 */
	private static int idCounter = 0;
	
	public static void scheduleLocalNotification(String title, String text, String group,
			String subtitle, int secondsFromNow, int iconColor,
			int ledColor, int sound, int vibration, String nameIconSmall, String nameIconLarge, int repeatSeconds){

		// Every method here depends on UnityPlayer.currentActivity being set.
		Activity currentActivity = UnityPlayer.currentActivity;

		AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(currentActivity.ALARM_SERVICE);
		
		// A restarted process goes on after the IDs saved for alarms that may still be pending.
		try {
			JSONArray savedIds = new JSONArray(currentActivity.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE).getString(NOTIFICATIONS_IDS_PREFS, "[]"));
			for (int i = 0; i < savedIds.length(); i++) {
				// For example, saved IDs [0,3] with a counter of 0 raise the counter to 4, so this
				// alarm gets ID 4 and the counter becomes 5. A missing key parses as an empty
				// array.
				idCounter = Math.max(idCounter, savedIds.getInt(i) + 1);
			}
		} catch (Exception e) {
			Log.e("Notifications", e.toString());
		}
		int notificationId = idCounter++;
		
		Intent notificationIntent = new Intent(currentActivity, NotificationsAlarm.class);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_TITLE_KEY, title);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_TEXT_KEY, text);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_SUMMARY_KEY, subtitle);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_ID_KEY, notificationId);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_ICON_KEY, nameIconSmall);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_LARGEICON_KEY, nameIconLarge);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_GROUP_KEY, group);
		// The receiver uses this class name with Class.forName to reopen the activity when the
		// notification is tapped.
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_CLASS_KEY, UnityPlayer.currentActivity.getClass().getName());
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_COLOR_KEY, iconColor);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_LIGHTSCOLOR_KEY, ledColor);
		// Integer switches become booleans: any positive value turns the option on, and 0 or a
		// negative value turns it off.
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_SOUND_KEY, sound > 0);
		notificationIntent.putExtra(NotificationsAlarm.NOTIFIACTION_VIBRATE_KEY, vibration > 0);

		
		// The ID is recorded before the alarm is set, so clearNotifications can find it.
		savePendingIntentsID(notificationId);
		
		// With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code has its
		// extras replaced.
		PendingIntent contentIntent = PendingIntent.getBroadcast(currentActivity.getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// MILLIS_PER_SECOND is a long, so the product is computed in long arithmetic; 60 seconds
		// gives now plus 60000 ms.
		long timeToFire = System.currentTimeMillis() + secondsFromNow*MILLIS_PER_SECOND;

		// A positive repeatSeconds makes the alarm repeat at that interval in milliseconds; zero
		// or less fires it once.
		if(repeatSeconds> 0){
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeToFire,  repeatSeconds*MILLIS_PER_SECOND, contentIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, timeToFire, contentIntent);
		}
	}
	
	
	/**
	 * Reading is destructive: the stored IDs are returned and the store is wiped, so the IDs are
	 * only useful to a single clear pass.
	 */
	private static ArrayList<Integer> getPendingIntentsID(){

		Activity currentActivity = UnityPlayer.currentActivity; 
		
		SharedPreferences appNotificationPrefs = 
				currentActivity.getSharedPreferences(NOTIFICATIONS_PREFS, 
						Context.MODE_PRIVATE);
		 
		String rawNotificationsJson = appNotificationPrefs.getString(NOTIFICATIONS_IDS_PREFS, "");
		
		SharedPreferences.Editor appNotificationEditor = appNotificationPrefs.edit();
		// clear() removes every key in this preferences file, not just the ID list.
		appNotificationEditor.clear();
		appNotificationEditor.commit();	
		
		idCounter = 0;
		
	    ArrayList<Integer> ids = new ArrayList<Integer>();
	    
		try{
			if(rawNotificationsJson.length() > 0){
				JSONArray jsonArray = new JSONArray(rawNotificationsJson); 
				for(int i=0; i<jsonArray.length(); i++){
					ids.add(jsonArray.getInt(i));
			    }						
			}
	    } catch(Exception ex){
    	Log.e("Notifications", ex.toString());
	    }
		
		return ids;
	}
	
	public static void clearNotifications(){
		
		Activity currentActivity = UnityPlayer.currentActivity; 
				
		ArrayList<Integer> pendingIntentsIds = getPendingIntentsID();
		
        AlarmManager  alarmManager = (AlarmManager) currentActivity.getSystemService(currentActivity.ALARM_SERVICE);

        NotificationManager notificationManager = (NotificationManager) currentActivity.getSystemService(currentActivity.NOTIFICATION_SERVICE);
        
        // Removes every notification this app is currently showing, not only ones scheduled here.
        notificationManager.cancelAll();
        
        for(int i=0; i<pendingIntentsIds.size(); i++){
                    
        	// Intent matching ignores extras, so the same component plus the saved request code
        	// yields the PendingIntent the alarm holds, and cancel removes that alarm.
        	Intent launchIntent = new Intent(currentActivity, NotificationsAlarm.class);
        	PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity.getApplicationContext(), pendingIntentsIds.get(i), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	alarmManager.cancel(pendingIntent);
        }
	}
	
     
    /**
     * Reads, appends and rewrites the whole array without checking for duplicates. If parsing
     * fails, the error is logged and nothing is written.
     */
    private static void savePendingIntentsID(int id){
    	
    	Activity currentActivity = UnityPlayer.currentActivity; 
        
		SharedPreferences appNotificationPrefs = 
				currentActivity.getSharedPreferences(NOTIFICATIONS_PREFS, 
		                Context.MODE_PRIVATE);
		 
		String rawNotificationsJson = appNotificationPrefs.getString(NOTIFICATIONS_IDS_PREFS, "");
        
        try { 
        	
    	    ArrayList<Integer> ids = new ArrayList<Integer>();
    	    
			if(rawNotificationsJson.length() > 0){
				JSONArray jsonArray = new JSONArray(rawNotificationsJson); 
				for(int i=0; i<jsonArray.length(); i++){
					ids.add(jsonArray.getInt(i));
			    }					
			}
			
			ids.add(id);

	        SharedPreferences.Editor appNotificationEditor = appNotificationPrefs.edit();
	        appNotificationEditor.putString(NOTIFICATIONS_IDS_PREFS, new JSONArray(ids).toString());
	        appNotificationEditor.commit();
        } catch(Exception ex){
        	Log.e("Notifications", ex.toString());
	    }
    }
	
}
