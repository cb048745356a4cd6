/*
 * Starts billing and the VK and Helpshift observers when the application is created, then tells
 * each registered lifecycle callback, passing the application itself. Callbacks sit in a plain
 * list and hear only of onCreate.
 */
package com.elravo.gobandroid;

import android.app.Application;

import com.elravo.gobandroid.billing.Billing;
import com.elravo.gobandroid.plugins.common.IApplicationLifecycleCallback;
import com.elravo.gobandroid.plugins.common.IObservableApplication;
import com.elravo.gobandroid.plugins.helpshift.HelpshiftApplicationObserver;
import com.elravo.gobandroid.plugins.vk.VkApplicationObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: billing starts with it, and the plugins' observers hear of its creation, with
 * the application itself as the context.
 */
public class GameApplication extends Application implements IObservableApplication {
    private final List<IApplicationLifecycleCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Billing.LocalApi.onApplicationCreate(this);
        new HelpshiftApplicationObserver().Register(this);
        new VkApplicationObserver().Register(this);
        // Only callbacks registered before this loop runs are called; one added later, by any
        // route, never hears of creation.
        for (IApplicationLifecycleCallback callback : callbacks) {
            callback.onApplicationCreate(this);
        }
    }

    @Override
    public void registerApplicationLifecycleCallbacks(IApplicationLifecycleCallback callback) {
        callbacks.add(callback);
    }
}
