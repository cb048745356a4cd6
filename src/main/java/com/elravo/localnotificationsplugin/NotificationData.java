/*
 * Legacy notification payload that refers to icons by int resource id. ShowNotification reads it
 * with GetFromData from bundles that lack the version-2 format tag and passes it to
 * NotificationDataConverter. GetFromData deserializes with standard Java serialization and returns
 * null on a read or class-lookup failure.
 */
package com.elravo.localnotificationsplugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class NotificationData implements Serializable
{
	public String notificationChannel;
	public int sequenceId;
	public int iconId;
	public String notificationTag;
	public int largeIconId;
	public int mainImageId;
	public String title;
	public String body;
	public String extraMessage;
	/**
	 * The constructor always overwrites this default. Calling it with no trailing actions gives an
	 * empty array.
	 */
	public NotificationActionData[] actionDatas = null;

	public NotificationData (String notificationChannel,
							 int sequenceId,
							 String notificationTag,
							 int smallIconId,
							 int largeIconId,
							 int mainImageId,
							 String title,
							 String body,
							 String extraMessage,
							 NotificationActionData ... actionDatas
	)
	{
		this.notificationChannel = notificationChannel;
		this.sequenceId = sequenceId;
		// The constructor argument smallIconId is stored under the field name iconId.
		this.iconId = smallIconId;
		this.notificationTag = notificationTag;
		this.largeIconId = largeIconId;
		this.mainImageId = mainImageId;
		this.title = title;
		this.body = body;
		this.extraMessage = extraMessage;
		this.actionDatas = actionDatas;
	}

	/**
	 * Returns null when the bytes are not a readable object stream or name a class that cannot be
	 * loaded. The stack trace is printed in either case.
	 */
	public static NotificationData GetFromData (byte[] bytes)
	{
		NotificationData data = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInput in = null;
		try
		{
			in = new ObjectInputStream(bis);
			data = (NotificationData) in.readObject ();
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
			data = null;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			data = null;
		}
		finally
		{
			try
			{
				// in stays null when the ObjectInputStream constructor itself threw, for example
				// on a bad stream header, so there is nothing to close.
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace(); // ignore close exception
			}
		}
		return data;
	}
}
