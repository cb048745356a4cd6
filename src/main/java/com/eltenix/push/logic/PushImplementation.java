/*
 * Handles an activity that was opened from a push notification. When the launching intent carries
 * extras, it relaunches the app's launch activity with those extras and saves that intent through
 * UnityProxy. It also stores a push-open metric keyed by the "_k" extra, whose data holds every
 * other extra as strings.
 */
package com.eltenix.push.logic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.eltenix.push.UnityPlugin.UnityProxy;
import com.eltenix.push.data.metrics.PushOpen;
import com.eltenix.push.utils.MetricsSender;

import org.json.JSONObject;

/**
 * This class realise funcional for push notifications
 * For internal use only.
 *
 */
public class PushImplementation {

    //region Notification handle

    /**
     * Method for handle push notification
     *
     * @param activity - Activity which launched by push notification
     */
    public static void onHandle(Activity activity) {
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final PackageManager pm = activity.getPackageManager();

            /*
            Create new Intent
            */
            Intent newIntent = pm.getLaunchIntentForPackage(activity.getPackageName());

            //add extras to Intent
            newIntent.putExtras(bundle);
            // SINGLE_TOP with CLEAR_TOP reuses an existing launch-activity instance instead of
            // stacking a new one, and NO_HISTORY keeps it off the back stack once it is left.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            UnityProxy.saveExtras(activity.getBaseContext(), newIntent);

            // "_k" arrives as a string and is parsed as a decimal int, so "42" gives PushOpen(42).
            int _k = Integer.parseInt(bundle.getString("_k"));
            PushOpen push = new PushOpen(_k);
            JSONObject pushData = new JSONObject();
            try {
                // Each extra except "_k" is stored as its toString value; any exception ends the
                // loop but keeps the keys already put.
                for (String key : bundle.keySet()) {
                    if (!key.equals("_k")) {
                        pushData.put(key, bundle.get(key).toString());
                    }
                }
            } catch (Exception ignored) {
            }
            push.addParameter("push_data", pushData.toString());
            MetricsSender.saveMetricToStorage(activity, push);


            // The launch starts only after the metric has been saved to storage.
            activity.startActivity(newIntent);
        }
    }
    //endregion
}
