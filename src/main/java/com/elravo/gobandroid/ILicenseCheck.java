package com.elravo.gobandroid;

import com.google.android.vending.licensing.APKExpansionPolicy;

import java.util.concurrent.Callable;

/**
 * Decides what a store's licence answer means: retry, failure or success.
 */
public interface ILicenseCheck {
    void HandleAccessResult(int code, APKExpansionPolicy policy, Callable onRetry, Callable onFail, Callable onSuccess) throws Exception;
}
