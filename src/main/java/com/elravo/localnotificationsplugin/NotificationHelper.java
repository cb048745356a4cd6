/*
 * Static entry points that schedule and clear local notifications for the current Unity activity.
 * A plain notification gets the next non-negative counter id and is delivered as extras to a
 * NotificationsAlarm broadcast. A chest notification, taken when chestData is non-empty on API 26
 * or later, gets a negative random id and goes through NotificationController. Every scheduled id
 * is appended to a JSON array in shared preferences. clearNotifications reads and wipes that
 * array, cancels shown notifications, and cancels each alarm through the path chosen by the id's
 * sign.
 */
package com.elravo.localnotificationsplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHelper {
	private static final String TAG = "NotificationHelper";
	private static final long MILLIS_PER_SECOND = 1000;
	private static final String NOTIFICATIONS_PREFS = "NotificationsPrefs";
	private static final String NOTIFICATIONS_IDS_PREFS = "NotificationsIDS";
	/**
	 * This counter is lost when the process dies. scheduleLocalNotification rebuilds it from the
	 * saved ids before each use.
	 */
	private static int idCounter;

	public static void scheduleLocalNotification(String title, String text, String group, String summary,
			int duration, int color, int lights, int sound, int vibrate, String icon, String largeIcon, int repeat,
							  String chestData)
	{
		Log.d(TAG, "scheduleLocalNotification: ");

		// The single & still gives a plain boolean AND here, because both sides are evaluated and
		// neither has side effects. Chest data on versions below O falls through to the plain
		// path.
		if ( chestData != null && chestData.equals("") == false & Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			scheduleChestNotification(duration, chestData);
			return;
		}

		Activity activity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// A restarted process goes on after the ids saved for alarms that may still be pending.
		try
		{
			// Negative chest ids never raise the counter. For example, saved [0, 1, -7] gives
			// max(0, 1, 2, -6) = 2, so the next id is 2.
			JSONArray savedIds = new JSONArray(activity.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE).getString(NOTIFICATIONS_IDS_PREFS, "[]"));
			for (int i = 0; i < savedIds.length(); i++)
			{
				idCounter = Math.max(idCounter, savedIds.getInt(i) + 1);
			}
		}
		catch (Exception e)
		{
			Log.e("Notifications", e.toString ());
		}
        int id = idCounter++;
		Intent intent = new Intent(activity, NotificationsAlarm.class);

		intent.putExtra("TITLE", title);
		intent.putExtra("TEXT", text);
		intent.putExtra("SUMMARY", summary);
		intent.putExtra("NOTIFICATION_ID", id);
		intent.putExtra("ICON", icon);
		intent.putExtra("LARGEICON", largeIcon);
		intent.putExtra("GROUP", group);
		intent.putExtra("CLASS", UnityPlayer.currentActivity.getClass().getName());
		intent.putExtra("COLOR", color);
		intent.putExtra("LIGHTSCOLOR", lights);
		// The int flags are turned into booleans, with any value above zero meaning on.
		intent.putExtra("SOUND", sound > 0);
		intent.putExtra("VIBRATE", vibrate > 0);
		
		// The id is saved before the alarm is set, so clearNotifications can find it later.
		savePendingIntentsID(id);

		PendingIntent pendingIntent = PendingIntent.getBroadcast
			(activity.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Multiplying by the long constant widens the int duration before multiplying. For
		// example, 90 s becomes now + 90,000 ms with no int overflow.
		long target = System.currentTimeMillis() + duration * MILLIS_PER_SECOND;

		if (repeat > 0)
		{
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, target, repeat * MILLIS_PER_SECOND, pendingIntent);
		}
		else
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, target, pendingIntent);
		}
	}

	private static void scheduleChestNotification(long delaySeconds, String chestData)
	{
		Log.d(TAG, "scheduleLocalNotification: ");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return;
		}
		try
		{
			Activity activity = UnityPlayer.currentActivity;
			NotificationController controller = new NotificationController (activity.getApplicationContext ());

			// The id is forced negative so clearNotifications sends it to CancelNotification.
			// Math.abs(Integer.MIN_VALUE) is still MIN_VALUE, so negating it keeps it negative.
			int id = -Math.abs(NotificationController.GetUniqueSequenceId ());
			savePendingIntentsID(id);

			// getString throws when any of these keys is missing. The catch below then logs it,
			// and no alarm is set even though the id has already been saved.
			JSONObject json = new JSONObject (chestData);
			String openChestButtonText = json.getString ("ClosedOpenChestButtonText");
			String openGobButtonText = json.getString ("ClosedOpenGOBButtonText");
			String closedExtraMessage = json.getString ("ClosedExtraMessage");
			String closedCollapsedMessage = json.getString ("ClosedCollapsedMessage");
			String closedChestText = json.getString ("ClosedChestText");

			Class<?> gobActivity = Class.forName (CommonConstants.GOB_MAIN_ACTIVITY_CLASS_NAME);
			// The first button broadcasts to OpenReceiver with the whole chestData as user JSON,
			// and the second opens the main activity with none. They share the sequence id but
			// target different classes, so each keeps its own pending intent.
			NotificationActionDataV2[] actionDatas = new NotificationActionDataV2[]
			{
				new NotificationActionDataV2(OpenReceiver.class, false, CommonConstants.RESOURCE_NAME_GRENADE, openChestButtonText, CommonConstants.NOTIFY_CLOSED_CHEST_TAG, chestData),
				new NotificationActionDataV2(gobActivity, true, CommonConstants.RESOURCE_NAME_GRENADE, openGobButtonText, CommonConstants.NOTIFY_CLOSED_CHEST_TAG, CommonConstants.RESOURCE_NAME_EMPTY),
			};

			// The same id serves as both the notification's sequence id and the alarm request
			// code. The source tag stored in the bundle is empty.
			controller.ScheduleNotification
			(
					delaySeconds,
					new NotificationDataV2
					(
							CommonConstants.NOTIFICATION_CHANNEL_ONE_ID,
							id,
							CommonConstants.NOTIFY_CLOSED_CHEST_TAG,
							CommonConstants.RESOURCE_NAME_GRENADE,
							CommonConstants.RESOURCE_NAME_BANK_CHEST_LOCKED_SMALL,
							CommonConstants.RESOURCE_NAME_BANK_CHEST_LOCKED,
							closedCollapsedMessage,
							closedChestText,
							closedExtraMessage,
							actionDatas
					),
					id,
					CommonConstants.RESOURCE_NAME_EMPTY
			);
		}
		catch (Exception e)
		{
			Log.e ("ChestNotification", e.getMessage () + " " + e.getStackTrace());
		}
	}

	/**
	 * getPendingIntentsID wipes the saved ids and resets the counter before anything is cancelled.
	 * If the process dies during this loop, the ids that remain cannot be recovered.
	 */
	public static void clearNotifications()
	{
		Activity activity = UnityPlayer.currentActivity;
		ArrayList<Integer> currentNotificationsID = getPendingIntentsID();

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes every notification this app currently shows, whichever path posted it.
        notificationManager.cancelAll();
        NotificationController controller = new NotificationController (activity.getApplicationContext ());

		for (int index = 0; index < currentNotificationsID.size(); index++)
		{
			int id = currentNotificationsID.get(index);
			if (id >= 0)
			{
				// An intent with the same class and request code matches the scheduled one even
				// without extras, so the alarm can be cancelled.
				Intent intent = new Intent(activity, NotificationsAlarm.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast
						(
								activity.getApplicationContext(),
								id,
								intent,
								PendingIntent.FLAG_UPDATE_CURRENT
						);
				alarmManager.cancel(pendingIntent);
			}
			else
			{
				// negative id for chest notification
				controller.CancelNotification(id);
			}
		}
	}

	/**
	 * Reads the saved array, appends the id, and writes the whole array back with a synchronous
	 * commit. Duplicates are kept. If the stored text fails to parse, the exception is caught and
	 * nothing is written.
	 */
	private static void savePendingIntentsID(int id)
	{
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences prefs = activity.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
		String jsonString = prefs.getString(NOTIFICATIONS_IDS_PREFS, "");

		try
		{
			ArrayList<Integer> notificationsID = new ArrayList<Integer>();

			// A missing entry reads as the empty default, so the list starts empty.
			if ((jsonString.length () > 0))
			{
				JSONArray jsonArray = new JSONArray(jsonString);

				for (int i = 0; i < jsonArray.length(); i++)
				{
					notificationsID.add(jsonArray.getInt(i));
				}
			}

			notificationsID.add(id);

			SharedPreferences.Editor editor = prefs.edit();
			JSONArray newJsonArray = new JSONArray(notificationsID);

			editor.putString(NOTIFICATIONS_IDS_PREFS, newJsonArray.toString());
			editor.commit();
		}
		catch (Exception e)
		{
			Log.e("Notifications", e.toString ());
		}
	}

	/**
	 * Reading also clears the whole NotificationsPrefs file and resets idCounter to 0, so a second
	 * call returns an empty list.
	 */
	private static ArrayList<Integer> getPendingIntentsID()
	{
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences prefs = activity.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
		String jsonString = prefs.getString(NOTIFICATIONS_IDS_PREFS, "");
		SharedPreferences.Editor editor = prefs.edit();

		// The file is cleared before parsing, so stored text that cannot be parsed is discarded as
		// well.
		editor.clear();
		editor.commit();

		idCounter = 0;

		ArrayList<Integer> notificationsID = new ArrayList<Integer>();

		try
		{
			if ((jsonString.length () > 0 ))
			{
				JSONArray jsonArray = new JSONArray(jsonString);

				for (int i = 0; i < jsonArray.length(); i++)
				{
					notificationsID.add(jsonArray.getInt(i));
				}
			}
		}
		catch (Exception e)
		{
			Log.e("Notifications", e.toString ());
		}

		return notificationsID;
	}
}
