/*
 * Wraps a Context so it can schedule, cancel and post the custom-layout notifications described by
 * NotificationDataV2. On construction it makes sure the high-importance channel exists.
 * ScheduleNotification serializes the data into a bundle and attaches it to an AlarmReceiver
 * broadcast keyed by the alarm id. ShowNotification later turns such a bundle back into a
 * notification, converting legacy data when needed, and posts it under its sequence id, which is
 * the same id that TryClosePreviousNotification cancels. The instance methods and the static
 * methods share one cached NotificationManager.
 */
package com.elravo.localnotificationsplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.UUID;

public class NotificationController extends ContextWrapper
{
	/**
	 * This static cache is filled by whichever context calls getManager first and is reused
	 * afterwards by every instance and static method.
	 */
	private static NotificationManager notificationManager;
    private Context context;

	public NotificationController( Context base)
	{
		super(base);
		context = base;
		// The channel is created here so that it exists before any notification is built on it.
		CreateNotificationChannel();
	}

	private void CreateNotificationChannel()
	{
		// Notification channels exist only from API 26 (O). On older versions nothing is created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
		{
			return;
		}

		// If the channel already exists, the method returns early, so its name and settings are
		// not applied again.
		NotificationChannel channel = getManager(context).getNotificationChannel(CommonConstants.NOTIFICATION_CHANNEL_ONE_ID);
		if(channel != null) 
		{
			return;
		}

		channel = new NotificationChannel (CommonConstants.NOTIFICATION_CHANNEL_ONE_ID,
				CommonConstants.NOTIFICATION_CHANNEL_ONE_NAME,
				NotificationManager.IMPORTANCE_HIGH);

		channel.enableLights(true);
		channel.setLightColor(Color.RED);
		channel.setShowBadge(true);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		getManager (context).createNotificationChannel (channel);
	}

	/**
	 * The bundle holds the format number, the Java-serialized data, the sequence id and the source
	 * tag. ShowNotification(Context, Bundle) reads the first two to rebuild the data.
	 */
	private Bundle GetNotificationBundle (NotificationDataV2 data, int sequenceID, String sourceTag)
	{
		Bundle notificationBundle = new Bundle();
		byte[] serData = GetByteArray(data);
		notificationBundle.putInt (CommonConstants.NOTIFICATION_BUNDLE_MAIN_DATA_FORMAT, NotificationDataV2.SERIALIZATION_FORMAT_VERSION);
		notificationBundle.putByteArray (CommonConstants.NOTIFICATION_BUNDLE_MAIN_DATA, serData);
		notificationBundle.putInt (CommonConstants.NOTIFICATION_BUNDLE_SEQUENCE_ID, sequenceID);
		notificationBundle.putString (CommonConstants.NOTIFICATION_BUNDLE_SOURCE_TAG, sourceTag);
		notificationBundle.putString("MyStringKey","MyStringValue");
		return notificationBundle;
	}

	/**
	 * The 32-bit hash of a random UUID may be negative, zero or a repeat of an earlier value.
	 * Callers that need a sign have to force it.
	 */
	public static int GetUniqueSequenceId ()
	{
		UUID uuid = UUID.randomUUID();
		int sequenceID = uuid.hashCode();
		return sequenceID;
	}

	/**
	 * Writes the object with standard Java serialization. This fails with an IOException, for
	 * example when a reachable field is not Serializable, and the method then returns null.
	 */
	public static byte[] GetByteArray (Object object)
	{
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(object);
			// ObjectOutputStream buffers its output, so without this flush toByteArray could
			// return a truncated stream.
			out.flush();
			bytes = bos.toByteArray();
		}
		catch (IOException e)
		{
			bytes = null;
			e.printStackTrace();
		}
		finally
		{
			try
			{
				bos.close();
			}
			catch (IOException ex)
			{
				// ignore close exception
				ex.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * alarmID is used as the broadcast's request code. CancelNotification rebuilds an intent with
	 * the same class and id, and that intent matches this one even though it has no extras.
	 */
	public void ScheduleNotification (long delaySeconds, NotificationDataV2 notificationData, int alarmID, String sourceTag)
	{
		Bundle notificationBundle = GetNotificationBundle(notificationData, alarmID, sourceTag);

        Intent notificationIntent = new Intent (context, AlarmReceiver.class);
		notificationIntent.putExtras (notificationBundle);

		PendingIntent pendingIntent = PendingIntent.getBroadcast (context, alarmID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService (Context.ALARM_SERVICE);

		Log.d ("ChestNotification","ScheduleNotification");
		alarmManager.cancel(pendingIntent);
		// The delay is turned into a wall-clock time, for example 3600 s → now + 3,600,000 ms.
		// RTC_WAKEUP wakes the device when the alarm fires, and since API 19 set() may be
		// delivered late.
		alarmManager.set (AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000, pendingIntent);
    }

	/**
	 * Cancels the alarm that ScheduleNotification set under the same id. Shown notifications are
	 * not affected.
	 */
	public void CancelNotification(int alarmID)
	{
		AlarmManager alarmManager = (AlarmManager) getSystemService (Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent (context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast (context, alarmID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Builds two RemoteViews: the collapsed one shows the title and the large icon, the expanded
	 * one shows the body and the main image. Icons and images are looked up by drawable name, and
	 * getIdentifier returns 0 for a name it does not know.
	 */
	public static Notification GetNotification (Context ctx, NotificationDataV2 data)
	{
		Resources resources = ctx.getResources();
		String packageName = ctx.getPackageName();

		RemoteViews expandedView = new RemoteViews(ctx.getPackageName (), R.layout.notification_main_expanded);
		expandedView.setTextViewText (R.id.expandedTextView, data.body);

		RemoteViews mainView = new RemoteViews(ctx.getPackageName (), R.layout.notification_main_collapsed);
		mainView.setTextViewText (R.id.collapsedTextView, data.title);

		if ((null != data.largeIconResourceName) && (data.largeIconResourceName.length () > 0))
		{
			int id = resources.getIdentifier(data.largeIconResourceName, CommonConstants.RESOURCE_TYPE_DRAWABLE, packageName);
			mainView.setImageViewResource (R.id.BackgroundImage, id);
		}

		if ((null != data.mainImageResourceName) && (data.mainImageResourceName.length () > 0))
		{
            int id = resources.getIdentifier(data.mainImageResourceName, CommonConstants.RESOURCE_TYPE_DRAWABLE, packageName);
            expandedView.setImageViewResource (R.id.BackgroundImage, id);
        }

		// This two-argument Builder constructor needs API 26 and a channel id that has already
		// been created.
		Notification.Builder builder = new Notification.Builder (ctx, data.notificationChannel)
				.setContentTitle (data.title)
				.setContentText (data.body)
				.setSubText (data.extraMessage)
				.setCustomContentView (mainView)
				.setCustomBigContentView (expandedView)
				.setStyle(new Notification.DecoratedCustomViewStyle());

		if ((null != data.iconResourceName) && (data.iconResourceName.length () > 0))
		{
			int id = resources.getIdentifier (data.iconResourceName, CommonConstants.RESOURCE_TYPE_DRAWABLE, packageName);
			builder.setSmallIcon(id);
		}

		// Each action gets data.sequenceId as its request code and extra. That is the id notify
		// uses, so tapping the action lets TryClosePreviousNotification cancel this notification.
		for (int i = 0; i < data.actionDatas.length; i++)
		{
			NotificationActionDataV2 actionData = data.actionDatas[i];
			Notification.Action action = actionData.GetAction(ctx, data.sequenceId);
			builder.addAction(action);
		}

		Notification notification = builder.build ();

		return notification;
	}

	public static void ShowNotification (Context ctx, Bundle notificationBundle)
    {
		// A bundle without a format key reads as 0 and is treated as legacy NotificationData.
		int format = notificationBundle.getInt (CommonConstants.NOTIFICATION_BUNDLE_MAIN_DATA_FORMAT, 0);
		byte[] notificationMainData = notificationBundle.getByteArray(CommonConstants.NOTIFICATION_BUNDLE_MAIN_DATA);
		NotificationDataV2 notificationData  = null;
		if (format == NotificationDataV2.SERIALIZATION_FORMAT_VERSION)
		{
			notificationData = NotificationDataV2.GetFromData(notificationMainData);
		}
		else
		{
			NotificationData unversionedNotificationData = NotificationData.GetFromData(notificationMainData);
			if (unversionedNotificationData != null)
			{
				notificationData = NotificationDataConverter.ConvertToV2(unversionedNotificationData);
			}
		}
		// Data that could not be read back shows nothing.
		if (notificationData == null)
		{
			return;
		}
		ShowNotification(ctx, notificationData);
    }

    /**
     * Posts under sequenceId, so posting again with the same id replaces the earlier notification
     * instead of adding a new one.
     */
    public static void ShowNotification (Context ctx, NotificationDataV2 notificationData)
	{
		Notification notification = GetNotification(ctx, notificationData);
		NotificationManager notificationManager = getManager(ctx);
		notificationManager.notify(notificationData.sequenceId, notification);
	}

	/**
	 * Reads the extras that GetAction put on the tapped action's intent. If the sequence id is
	 * missing it reads as -1.
	 */
	public static void TryClosePreviousNotification (Context ctx, Intent intent)
	{
		int sequenceID = intent.getIntExtra (CommonConstants.NOTIFICATION_BUNDLE_SEQUENCE_ID, -1);
		String tag = intent.getStringExtra(CommonConstants.NOTIFICATION_BUNDLE_SOURCE_TAG);

		if ((null == tag) || tag.isEmpty ())
		{
			return;
		}
		// ShowNotification posts a notification under its sequence id alone, with no tag.
		getManager (ctx).cancel (sequenceID);
	}

	/**
	 * Looks up the NotificationManager lazily on the first call and caches it in the static field.
	 */
	private static NotificationManager getManager(Context ctx)
	{
		if (notificationManager == null)
		{
			notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}
}
