/*
 * Source that accepts listeners for activity lifecycle callbacks.
 */
package com.elravo.gobandroid.plugins.common;

public interface ILifecycleEventsBroadcaster {
    void addListener(IActivityLifecycleCallbacks callbacks);
}
