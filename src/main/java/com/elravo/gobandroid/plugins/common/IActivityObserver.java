/*
 * Contract for components that are handed an observable activity to register with.
 */
package com.elravo.gobandroid.plugins.common;

public interface IActivityObserver {
    void Register(IObservableActivity observable);
}
