/*
 * Callbacks for push token registration outcomes and for received or opened push payloads, passed
 * as strings.
 */
package com.elravo.gobandroid.plugins.eltenix;

public interface ElteNixPushListener {

	public void PushTokenReceived(String deviceToken);
	public void PushTokenFailed(String errorDescription);
	
	public void PushReceived(String jpayload);
	public void PushOpened(String jpayload);

    public Object invoke(int operation, Object... args);

}
