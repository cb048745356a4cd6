/*
 * Requests a Play Integrity token for a caller-supplied nonce and reports the outcome through an
 * ITaskCompletor. GetToken builds the request, then attaches a failure listener that passes the
 * exception text on as a TaskError and a success listener that passes the token string on as a
 * TaskResult. Which completor method runs depends on how the returned Task ends.
 */
package com.elravo.gobandroid.plugins.playcore;

import android.content.Context;

import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.TaskError;
import com.elravo.gobandroid.plugins.common.TaskResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

public final class Plugin {
    private final Context _context;

    public Plugin(final Context context) {
        this._context = context;
    }

    public void GetToken(final String nonce, final ITaskCompletor taskCompletor) {
        // A new IntegrityManager is created from the stored context on every call; nothing is kept
        // between calls.
        final IntegrityManager integrityManager = IntegrityManagerFactory.create(_context);
        final Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
                IntegrityTokenRequest.builder()
                        .setNonce(nonce)
                        .build()
        );

        integrityTokenResponse.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(final Exception error) {
                // Only the exception's toString text reaches the caller, so its type and stack
                // trace are lost.
                taskCompletor.completeWithError(new TaskError(error.toString()));
            }
        });

        integrityTokenResponse.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
            @Override
            public void onSuccess(IntegrityTokenResponse response) {
                final String token = response.token();
                taskCompletor.completeWithResult(new TaskResult<String>(token));
            }
        });
    }
}
