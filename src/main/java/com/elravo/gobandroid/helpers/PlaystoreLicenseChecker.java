/*
 * Maps an allowed license response to a callable: RETRY goes to onRetry, LICENSED to onSuccess,
 * and NOT_LICENSED or any other code to onFail, with unknown codes also logged as errors. The
 * policy is not read, and exceptions from a callable propagate to the caller.
 */
package com.elravo.gobandroid.helpers;

import android.util.Log;

import com.elravo.gobandroid.ILicenseCheck;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.Policy;

import java.util.concurrent.Callable;

public class PlaystoreLicenseChecker implements ILicenseCheck {
    private static final String TAG = "LicenseCheckHelper";

    @Override
    public void HandleAccessResult(int code, APKExpansionPolicy policy, Callable onRetry, Callable onFail, Callable onSuccess) throws Exception
    {
        if(code == Policy.RETRY) {
            onRetry.call();
        } else if(code == Policy.LICENSED) {
            onSuccess.call();
        } else if(code == Policy.NOT_LICENSED) {
            onFail.call();
        } else {
            Log.e(TAG, "GI Licensing: strange allow status " + code);
            onFail.call();
        }
    }
}
