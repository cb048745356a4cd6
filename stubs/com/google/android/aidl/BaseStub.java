/*
 * Stand-in for the AIDL base stub that Google's libraries carry (outside code).
 */
package com.google.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BaseStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
