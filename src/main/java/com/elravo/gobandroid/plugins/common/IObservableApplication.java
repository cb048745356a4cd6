/*
 * Application-side registry that accepts application lifecycle callbacks; it offers no way to
 * remove one.
 */
package com.elravo.gobandroid.plugins.common;

public interface IObservableApplication {
    void registerApplicationLifecycleCallbacks(IApplicationLifecycleCallback callback);
}
