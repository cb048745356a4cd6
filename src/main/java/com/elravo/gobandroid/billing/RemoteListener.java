/*
 * Receives purchase updates as JSON and connection state as 1 or 0.
 */
package com.elravo.gobandroid.billing;

public interface RemoteListener {
        void onPurchasesUpdated(String json);
        void onConnectionStateChanged(int connectionState);
    }
