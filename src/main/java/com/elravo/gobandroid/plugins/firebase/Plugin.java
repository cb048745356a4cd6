/*
 * Reads any pending Firebase Dynamic Link from the activity's launch intent and passes its URL as
 * a string to a listener. Setup starts the lookup and then finishes the given completor straight
 * away, so completion does not wait for the link. The listener is called later from the success
 * callback, or never when there is no pending data, no link URI or the lookup fails, which is only
 * logged.
 */
package com.elravo.gobandroid.plugins.firebase;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.VoidTaskResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public final class Plugin {
	
	private static final String TAG = "FirebasePlugin";
	private final Activity _context;

    public Plugin(Activity activity) {
        _context = activity;
    }
    
    public void Setup(final FirebaseListener listener, ITaskCompletor completor) {
    	Log.d(TAG, "Setup");

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(_context.getIntent())
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        Log.d(TAG, "getDynamicLink:onSuccess");
                        if (data == null) {
                            Log.d(TAG, "pendingDynamicLinkData is null");
                            return;
                        }

                        Uri deepUri = data.getLink();
                        if (deepUri == null) {
                            Log.d(TAG, "DeepLink uri is null");
                            return;
                        }

                        String deepLink = deepUri.toString();
                        Log.i(TAG, String.format("Storing pending deepLink: %s", deepLink));
                        // A null listener still lets the lookup run; the link is then only logged.
                        if (listener != null)
                            listener.OnDeeplinkReceived(deepLink);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });

        // Reached as soon as both listeners are attached, not when the lookup ends, so this result
        // says nothing about whether a link was found.
        completor.completeWithResult(VoidTaskResult.Value);
    }
}
