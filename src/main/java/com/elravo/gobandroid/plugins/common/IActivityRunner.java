/*
 * Starts an intent for a result and passes the result code and data to a completion handler.
 */
package com.elravo.gobandroid.plugins.common;

import android.content.Intent;

public interface IActivityRunner {

    interface ICompletionHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    void startActivityForResult(Intent intent, ICompletionHandler completionHandler);
}
