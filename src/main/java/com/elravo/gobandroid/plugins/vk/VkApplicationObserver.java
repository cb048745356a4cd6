/*
 * Connects VK SDK setup to application startup. Register adds a lifecycle callback to the
 * observable application, and when that application reports its creation the callback runs
 * Plugin.initialize with the context it is given.
 */
package com.elravo.gobandroid.plugins.vk;

import android.content.Context;

import com.elravo.gobandroid.plugins.common.IApplicationLifecycleCallback;
import com.elravo.gobandroid.plugins.common.IApplicationObserver;
import com.elravo.gobandroid.plugins.common.IObservableApplication;

public class VkApplicationObserver implements IApplicationObserver {
    @Override
    public void Register(IObservableApplication application) {
        application.registerApplicationLifecycleCallbacks(new IApplicationLifecycleCallback() {
            @Override
            public void onApplicationCreate(Context context) {
                Plugin.initialize(context);
            }
        });
    }
}
