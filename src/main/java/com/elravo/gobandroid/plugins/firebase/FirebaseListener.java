/*
 * Callback that is handed a received deep link in its string form.
 */
package com.elravo.gobandroid.plugins.firebase;

public interface FirebaseListener {
	void OnDeeplinkReceived(String deepLink);
}
