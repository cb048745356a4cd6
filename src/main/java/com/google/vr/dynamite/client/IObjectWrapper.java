package com.google.vr.dynamite.client;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.aidl.BaseProxy;
import com.google.android.aidl.BaseStub;

/**
 * Marker interface for wrapped objects.
 */

public interface IObjectWrapper extends IInterface {
    abstract class Stub extends BaseStub implements IObjectWrapper {
        /**
         * Stub and Proxy must use this exact descriptor string, or queryLocalInterface and remote
         * interface checks will not match.
         */
        private static final String DESCRIPTOR = "com.google.vr.dynamite.client.IObjectWrapper";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IObjectWrapper interface, generating a proxy if needed.
         */
        public static IObjectWrapper asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy.
            if (binder == null) {
                return null;
            }
            // Same-process callers get the local Stub object back directly, avoiding a proxy and
            // any binder transaction; only a binder from another process falls through to a Proxy.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IObjectWrapper) {
                return (IObjectWrapper) iface;
            } else {
                return new Proxy(binder);
            }
        }

        public static class Proxy extends BaseProxy implements IObjectWrapper {
            public Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}
