package com.elravo.localnotificationsplugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * A notification button that opens an activity or sends a broadcast; the icon is a drawable
 * resource name rather than an id, so the data survives app updates.
 */
public class NotificationActionDataV2 implements Serializable
{
	public Class<?> clsIntent;
	public boolean isActivity;
	public String iconResourceName;
	public String buttonLabel;
	public String sourceTag;
	public String userJSON;

	public NotificationActionDataV2 (Class<?> clsIntent,
									 boolean isActivity,
									 String iconResourceName,
									 String buttonLabel,
									 String sourceTag,
									 String userJSON
	)
	{
		this.clsIntent = clsIntent;
		this.isActivity = isActivity;
		this.iconResourceName = iconResourceName;
		this.buttonLabel = buttonLabel;
		this.sourceTag = sourceTag;
		this.userJSON = userJSON;
	}

	public Notification.Action GetAction (Context ctx, int sequenceID)
	{
		Intent onOpenIntent = new Intent(ctx, clsIntent);
		onOpenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		onOpenIntent.putExtra (CommonConstants.NOTIFICATION_BUNDLE_SOURCE_TAG, sourceTag);
		onOpenIntent.putExtra (CommonConstants.NOTIFICATION_BUNDLE_SEQUENCE_ID, sequenceID);
		onOpenIntent.putExtra (CommonConstants.NOTIFICATION_BUNDLE_USER_JSON, userJSON);
		PendingIntent openChestIntent = null;
		if(isActivity)
		{
			openChestIntent = PendingIntent.getActivity(ctx, 0, onOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			openChestIntent = PendingIntent.getBroadcast(ctx, 0, onOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		int iconId = ctx.getResources().getIdentifier(iconResourceName, CommonConstants.RESOURCE_TYPE_DRAWABLE, ctx.getPackageName());
		Notification.Action.Builder builder = new Notification.Action.Builder (iconId, buttonLabel, openChestIntent);
		Notification.Action action = builder.build();
		return action;
	}
}
