/*
 * Handles a broadcast from a notification by calling an HTTPS endpoint and, on success, showing a
 * follow-up notification. It first asks NotificationController to close the previous notification,
 * then reads a sequence ID and a JSON string of user data from the extras. The URL and four
 * display texts come from that JSON, and the GET runs on an AsyncTask that the caller waits on for
 * at most five seconds. Only a response whose JSON has a true "status" leads to the new
 * notification; every failure is logged.
 */
package com.elravo.localnotificationsplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OpenReceiver extends BroadcastReceiver {
    private static final String TAG = "OpenReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, String.format("onReceive: intent=%s", intent));
        try {
            // Throwable is caught so no error leaves onReceive.
            HandleBroadcastIntent(context, intent);
        } catch (Throwable ex) {
            Log.e(TAG, "An error occurred while showing handling broadcast intent", ex);
        }
    }

    /**
     * The previous notification is handled before any parsing, so that step runs even when the
     * request or JSON steps fail.
     */
    private void HandleBroadcastIntent(Context context, final Intent receivedIntent) {
        NotificationController.TryClosePreviousNotification(context, receivedIntent);
        // -1 stands in when the sender set no sequence ID.
        int sequenceID = receivedIntent.getIntExtra("NotificationSequenceID", -1);
        String userJson = receivedIntent.getStringExtra("NotificationUserJson");
        try {
            JSONObject notificationUserData = new JSONObject(userJson);
            // getString throws JSONException for a missing key, so all five keys are required
            // before any request is made.
            String requestUrl = notificationUserData.getString("request-url");
            String openGob = notificationUserData.getString("OpenedOpenGOBButtonText");
            String openExtra = notificationUserData.getString("OpenedExtraMessage");
            String openCollapsed = notificationUserData.getString("OpenedCollapsedMessage");
            String openText = notificationUserData.getString("OpenedChestText");

            HttpsGetRequest request = new HttpsGetRequest();
            Log.i("ChestRequest", requestUrl);
            // get blocks this thread until the task ends or five seconds pass; a timeout throws
            // TimeoutException, caught below.
            String result = request.execute(requestUrl).get(5, TimeUnit.SECONDS);
            Log.i("ChestRequest",result);
            // A failed request yields "", and parsing "" throws JSONException, so an IO failure
            // ends here without a notification.
            JSONObject jsonObject = new JSONObject(result);
            Boolean status = jsonObject.getBoolean("status");
            Log.i("ChestRequest",  "status = " + status);
            // A false status logs the server's "error" field; getString throws if that field is
            // absent.
            if (!status){
                Log.e("ChestRequest",  jsonObject.getString("error"));
                return;
            }

            Class activityClass = Class.forName("com.elravo.gobandroid.GunsOfBoomActivity");

            NotificationActionDataV2[] notificationActions = {
                    new NotificationActionDataV2(activityClass, true, "grenade", openGob, "ClosedChestTag", "")
            };

            // The incoming sequence ID is passed on with the texts read from the user JSON.
            NotificationDataV2 notificationData = new NotificationDataV2(
                    "com.elravo.abcnotification.ONE",
                    sequenceID,
                    "OpenedChestTag",
                    "grenade",
                    "bank_chest_unlocked_small",
                    "bank_chest_unlocked",
                    openCollapsed,
                    openText,
                    openExtra,
                    notificationActions
            );

            NotificationController.ShowNotification(context, notificationData);


        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Runs the GET off the calling thread and returns the whole body, or "" on IOException.
     */
    public class HttpsGetRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used.
            String urlString = params[0]; // URL to call
            String result;
            HttpsURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                // The cast throws ClassCastException for a non-HTTPS URL; it is not caught here,
                // so get above throws ExecutionException instead.
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Connect and read time out after 2000 ms each.
                urlConnection.setReadTimeout(2000);
                urlConnection.setConnectTimeout(2000);
                urlConnection.connect();

                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(in);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks and none are added back, so a body of "{\n}"
                    // comes back as "{}".
                    stringBuilder.append(line);
                }
                reader.close();
                in.close();
                result = stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            } finally {
                // Disconnect runs on success and failure alike.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Does nothing beyond the base call; the caller reads the result through get.
            super.onPostExecute(result);
        }

    }
}
