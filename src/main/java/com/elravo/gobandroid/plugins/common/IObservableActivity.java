/*
 * Activity-side registry where lifecycle callback listeners are added and removed by matching
 * register and unregister calls.
 */
package com.elravo.gobandroid.plugins.common;

public interface IObservableActivity {
    void registerActivityLifecycleCallbacks(IActivityLifecycleCallbacks callback);
    void unregisterActivityLifecycleCallbacks(IActivityLifecycleCallbacks callback);
}
