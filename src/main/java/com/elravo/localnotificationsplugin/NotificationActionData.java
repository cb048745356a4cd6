/*
 * Describes one notification button in the legacy serialized format, with its icon given as an int
 * resource id. ShowNotification deserializes these inside NotificationData bundles, and
 * NotificationDataConverter copies them into NotificationActionDataV2 with a named icon. GetAction
 * turns the fields into an Android action whose pending intent carries the sequence id, source tag
 * and user JSON as extras.
 */
package com.elravo.localnotificationsplugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class NotificationActionData implements Serializable
{
	/**
	 * This is the component the button's intent targets. isActivity decides whether the intent is
	 * wrapped as an activity start or as a broadcast.
	 */
	public Class<?> clsIntent;
	public boolean isActivity;
	public int iconId;
	public String buttonLabel;
	public String sourceTag;
	public String userJSON;

	public NotificationActionData (Class<?> clsIntent,
								   boolean isActivity,
								   int iconId,
								   String buttonLabel,
								   String sourceTag,
								   String userJSON
	)
	{
		this.clsIntent = clsIntent;
		this.isActivity = isActivity;
		this.iconId = iconId;
		this.buttonLabel = buttonLabel;
		this.sourceTag = sourceTag;
		this.userJSON = userJSON;
	}

	/**
	 * sequenceID serves as the PendingIntent request code and is also put in the extras. Pending
	 * intents are matched by target class and request code, not by extras, so with
	 * FLAG_UPDATE_CURRENT a second action that has the same class and id overwrites the first
	 * one's extras.
	 */
	public Notification.Action GetAction (Context ctx, int sequenceID)
	{
		Intent onOpenIntent = new Intent(ctx, clsIntent);
		// If the target activity is already running, CLEAR_TOP finishes the activities above it.
		// SINGLE_TOP then delivers this intent to the existing instance instead of creating a new
		// one.
		onOpenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		onOpenIntent.putExtra (CommonConstants.NOTIFICATION_BUNDLE_SOURCE_TAG, sourceTag);
		onOpenIntent.putExtra (CommonConstants.NOTIFICATION_BUNDLE_SEQUENCE_ID, sequenceID);
		onOpenIntent.putExtra (CommonConstants.NOTIFICATION_BUNDLE_USER_JSON, userJSON);
		PendingIntent openChestIntent = null;
		if(isActivity)
		{
			openChestIntent = PendingIntent.getActivity(ctx, sequenceID, onOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			openChestIntent = PendingIntent.getBroadcast(ctx, sequenceID, onOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		Notification.Action.Builder builder = new Notification.Action.Builder (iconId, buttonLabel, openChestIntent);
		Notification.Action action = builder.build();
		return action;
	}
}
