/*
 * Hooks Helpshift setup into application startup. Register adds a lifecycle callback to the
 * observable application, and when the application is created that callback runs Plugin.Install
 * with the context it receives.
 */
package com.elravo.gobandroid.plugins.helpshift;

import android.content.Context;

import com.elravo.gobandroid.plugins.common.IApplicationLifecycleCallback;
import com.elravo.gobandroid.plugins.common.IApplicationObserver;
import com.elravo.gobandroid.plugins.common.IObservableApplication;

public class HelpshiftApplicationObserver implements IApplicationObserver {
    public void Register(final IObservableApplication app) {

        IApplicationLifecycleCallback callback = new IApplicationLifecycleCallback() {
            @Override
            public void onApplicationCreate(Context context) {
                // Install casts this context to Application, so the callback must supply the
                // application object itself.
                Plugin.Install(context);
            }
        };
        app.registerApplicationLifecycleCallbacks(callback);
    }
}
