/*
 * Copies legacy NotificationData into the V2 form. The int resource ids are dropped: the small
 * icon and every action icon become the grenade drawable name, and the large icon and main image
 * become empty names, which GetNotification leaves unset. Text fields, channel, sequence id, tag
 * and action targets carry over unchanged.
 */
package com.elravo.localnotificationsplugin;

public final class NotificationDataConverter
{
	public static NotificationDataV2 ConvertToV2 (NotificationData notificationData)
	{
		NotificationDataV2 targetData = new NotificationDataV2
		(
				notificationData.notificationChannel,
				notificationData.sequenceId,
				notificationData.notificationTag,
				CommonConstants.RESOURCE_NAME_GRENADE,
				CommonConstants.RESOURCE_NAME_EMPTY,
				CommonConstants.RESOURCE_NAME_EMPTY,
				notificationData.title,
				notificationData.body,
				notificationData.extraMessage,
				ConvertActionDataArray(notificationData.actionDatas)
		);
		return targetData;
	}

	/**
	 * A null array stays null. Otherwise every element is converted and keeps its position.
	 */
	private static NotificationActionDataV2[] ConvertActionDataArray (NotificationActionData[] actionDatas)
	{
			if (actionDatas == null)
			{
				return null;
			}

			NotificationActionDataV2[] actionDataV2Array = new NotificationActionDataV2[actionDatas.length];
			for (int i = 0; i < actionDatas.length; i++)
			{
				NotificationActionData actionData = actionDatas[i];
				NotificationActionDataV2 actionDataV2 = ConvertActionData(actionData);
				actionDataV2Array[i] = actionDataV2;
			}
			return actionDataV2Array;
	}

	private static NotificationActionDataV2 ConvertActionData (NotificationActionData srcData)
	{
			NotificationActionDataV2 desData = new NotificationActionDataV2
			(
				srcData.clsIntent,
				srcData.isActivity,
				CommonConstants.RESOURCE_NAME_GRENADE,
				srcData.buttonLabel,
				srcData.sourceTag,
				srcData.userJSON
			);
			return desData;
	}
}
