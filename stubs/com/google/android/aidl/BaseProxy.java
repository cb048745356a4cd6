/*
 * Stand-in for the AIDL base proxy that Google's libraries carry (outside code).
 */
package com.google.android.aidl;

import android.os.IBinder;
import android.os.IInterface;

public class BaseProxy implements IInterface {
    private final IBinder remote;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
