/*
 * Stand-in for Firebase Dynamic Links (outside service): an intent whose data is a dynamic link
 * resolves to the deep link in its "link" parameter; any other intent resolves to no data, as in
 * Firebase.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Task.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
    }
}
