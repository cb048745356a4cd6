/*
 * Sends text to the HandleNativeMessage method of the Unity "EngineScripts" object, joining type
 * and parameter with a colon; for example, "auth" and "ok" give "auth:ok".
 */
package com.elravo.gobandroid.helpers;

import com.unity3d.player.UnityPlayer;

public class UnitsHelper
{
	private static final String UnityNativePluginMonoBehaviour = "EngineScripts";
	private static final String HandleNativeMessage = "HandleNativeMessage";
	private static final char MessageSeparator = ':';

	public static void SendMessage(String messageType, String param) {
		UnityPlayer.UnitySendMessage(UnityNativePluginMonoBehaviour, HandleNativeMessage, new StringBuilder(messageType).append(MessageSeparator).append(param).toString());
	}
}
