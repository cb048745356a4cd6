/*
 * Shared string constants for the notification code: drawable names that are looked up at display
 * time, the activity class name resolved by reflection, the bundle and intent-extra keys that are
 * written when scheduling and read back when showing or closing, and the single channel's id and
 * name.
 */
package com.elravo.localnotificationsplugin;

public final class CommonConstants
{
	public static final String RESOURCE_TYPE_DRAWABLE = "drawable";
	/**
	 * GetNotification skips a resource name of length zero, so this value leaves the matching
	 * image or icon unset.
	 */
	public static final String RESOURCE_NAME_EMPTY = "";

	public static final String RESOURCE_NAME_BANK_CHEST_LOCKED = "bank_chest_locked";
	public static final String RESOURCE_NAME_BANK_CHEST_UNLOCKED = "bank_chest_unlocked";
	public static final String RESOURCE_NAME_BANK_CHEST_LOCKED_SMALL = "bank_chest_locked_small";
	public static final String RESOURCE_NAME_BANK_CHEST_UNLOCKED_SMALL = "bank_chest_unlocked_small";
	public static final String RESOURCE_NAME_GRENADE = "grenade";

	/**
	 * scheduleChestNotification loads this class with Class.forName. If the class cannot be found,
	 * the exception is caught there and no chest alarm is set.
	 */
	public static final String GOB_MAIN_ACTIVITY_CLASS_NAME = "com.elravo.gobandroid.GunsOfBoomActivity";

	/**
	 * ShowNotification reads this key with a default of 0. Any value other than
	 * NotificationDataV2.SERIALIZATION_FORMAT_VERSION sends the bytes through the legacy
	 * NotificationData reader.
	 */
	public static final String NOTIFICATION_BUNDLE_MAIN_DATA_FORMAT ="NotificationMainDataFormat";
	public static final String NOTIFICATION_BUNDLE_MAIN_DATA ="NotificationMainData";
	/**
	 * The sequence id and source tag are put on action intents by GetAction, and
	 * TryClosePreviousNotification reads them back to cancel the posted notification.
	 */
	public static final String NOTIFICATION_BUNDLE_SEQUENCE_ID ="NotificationSequenceID";
	public static final String NOTIFICATION_BUNDLE_SOURCE_TAG = "NotificationSourceTAG";
	public static final String NOTIFICATION_BUNDLE_USER_JSON = "NotificationUserJson";

	public static final String NOTIFICATION_CHANNEL_ONE_ID = "com.elravo.abcnotification.ONE";
	public static final String NOTIFICATION_CHANNEL_ONE_NAME = "Channel One";

	public static final String NOTIFY_CLOSED_CHEST_TAG = "ClosedChestTag";
	public static final String NOTIFY_OPENED_CHEST_TAG = "OpenedChestTag";

	/**
	 * The private constructor keeps this holder from being instantiated.
	 */
	private CommonConstants ()
	{

	}
}
