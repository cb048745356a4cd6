/*
 * Receives the single JSON reply to one asynchronous request.
 */
package com.elravo.gobandroid.billing;

public interface RemoteResponseListener {
    void onResponse(String json);
}
