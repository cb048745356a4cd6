package com.elravo.localnotificationsplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Shows a chest notification when the alarm that NotificationController scheduled goes off; the
 * notification data travels in the alarm intent's extras.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("ChestNotification", "AlarmReceiver.onReceive");
		NotificationController.ShowNotification(context, intent.getExtras());
	}
}
