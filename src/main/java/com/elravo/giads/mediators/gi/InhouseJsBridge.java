/*
 * Exposes four methods to JavaScript running in a WebView through @JavascriptInterface, letting a
 * page check for and open an installed app or a URI scheme via the activity passed in.
 */
package com.elravo.giads.mediators.gi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.elravo.giservices.utils.GILogger;

public class InhouseJsBridge {
    protected Activity activity;
    public InhouseJsBridge(Activity context) {
        this.activity = context;
    }

    @JavascriptInterface
    public boolean IsAppSupported(String packageName) {
        GILogger.d("IsAppSupported: " + packageName);
        PackageManager packageManager = this.activity.getPackageManager();
        try {
            // Any installed package resolves; only NameNotFoundException gives false, and other
            // exceptions propagate to the caller.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean IsSchemeSupported(String scheme) {
        GILogger.d("IsSchemeSupported: " + scheme);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Returns true only when some activity handles the URI and is exported; when none
            // resolves, the null result throws inside the try and the method returns false.
            ActivityInfo activityInfo = i.resolveActivityInfo(this.activity.getPackageManager(), 0);
            if (activityInfo.exported) {
                return true;
            }
            return false;
        } catch (Exception e) {
        }

        return false;
    }

    @JavascriptInterface
    public void PerformApp(String packageName) {
        GILogger.d("PerformApp: " + packageName);
        try {
            // When the package has no launch intent, the null intent throws and the exception is
            // swallowed, so the call does nothing; a failed start behaves the same way.
            Intent i = this.activity.getPackageManager().getLaunchIntentForPackage(packageName);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(i);
        } catch (Exception e) {

        }
    }

    @JavascriptInterface
    public void PerformScheme(String scheme) {
        GILogger.d("PerformScheme: " + scheme);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(i);
        } catch (Exception e) {

        }
    }

}
