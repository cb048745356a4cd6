/*
 * Current notification payload that refers to drawables by resource name, so stored data does not
 * depend on generated int ids. ScheduleNotification serializes it into an alarm bundle next to
 * SERIALIZATION_FORMAT_VERSION, and ShowNotification compares that number before calling
 * GetFromData. GetNotification reads the fields to build the views, the icons and the actions.
 */
package com.elravo.localnotificationsplugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class NotificationDataV2 implements Serializable
{
	/**
	 * This number is stored in the bundle beside the bytes. Java serialization also derives a
	 * class version from this class's shape, so changing its fields can make bytes from alarms
	 * already scheduled fail to read, and GetFromData then returns null.
	 */
	public final static int SERIALIZATION_FORMAT_VERSION = 2;

	public String notificationChannel;
	public int sequenceId;
	/**
	 * These names are looked up as drawables when the notification is shown. A null or empty name
	 * skips that image.
	 */
	public String iconResourceName;
	public String notificationTag;
	public String largeIconResourceName;
	public String mainImageResourceName;
	public String title;
	public String body;
	public String extraMessage;
	public NotificationActionDataV2[] actionDatas = null;

	/**
	 * The notification tag comes before the icon names in the parameter list, and
	 * smallIconResourceName is stored as iconResourceName.
	 */
	public NotificationDataV2 (String notificationChannel,
							   int sequenceId,
							   String notificationTag,
							   String smallIconResourceName,
							   String largeIconResourceName,
							   String mainImageResourceName,
							   String title,
							   String body,
							   String extraMessage,
							   NotificationActionDataV2[] actionDatas
	)
	{
		this.notificationChannel = notificationChannel;
		this.sequenceId = sequenceId;
		this.iconResourceName = smallIconResourceName;
		this.notificationTag = notificationTag;
		this.largeIconResourceName = largeIconResourceName;
		this.mainImageResourceName = mainImageResourceName;
		this.title = title;
		this.body = body;
		this.extraMessage = extraMessage;
		this.actionDatas = actionDatas;
	}

	/**
	 * Returns null when the bytes cannot be read as an object stream or name a class that cannot
	 * be loaded. It is used only for bundles tagged with format 2.
	 */
	public static NotificationDataV2 GetFromData (byte[] bytes)
	{
		NotificationDataV2 data = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInput in = null;
		try
		{
			in = new ObjectInputStream(bis);
			data = (NotificationDataV2) in.readObject ();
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
