package com.elravo.localnotificationsplugin;

import android.app.Notification;
import android.content.Context;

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

	/**
	 * The same button as the older NotificationActionData makes, with the icon resolved by name.
	 */
	public Notification.Action GetAction (Context ctx, int sequenceID)
	{
		int iconId = ctx.getResources().getIdentifier(iconResourceName, CommonConstants.RESOURCE_TYPE_DRAWABLE, ctx.getPackageName());
		return new NotificationActionData(clsIntent, isActivity, iconId, buttonLabel, sourceTag, userJSON).GetAction(ctx, sequenceID);
	}
}
