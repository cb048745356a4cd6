/*
 * Platform hook that answers whether Google Play services are available for a given activity.
 */
package com.elravo.gobandroid.plugins.common;

import android.app.Activity;

public interface IPlatformDependentCodeHandler
{
    boolean checkGooglePlayServicesAvailable(Activity activity);
}
