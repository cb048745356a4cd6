/*
 * Fallback handler that always reports Google Play services as unavailable.
 */
package com.elravo.gobandroid.plugins.common;

import android.app.Activity;

public class DummyPlatformDependentCodeHandler implements IPlatformDependentCodeHandler {

    public boolean checkGooglePlayServicesAvailable(Activity activity)
    {
        return false;
    }
}
