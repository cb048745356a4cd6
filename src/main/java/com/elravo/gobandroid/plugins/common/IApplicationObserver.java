/*
 * Contract for components that are handed an observable application to register callbacks with.
 */
package com.elravo.gobandroid.plugins.common;

public interface IApplicationObserver {
    void Register(IObservableApplication observable);
}
