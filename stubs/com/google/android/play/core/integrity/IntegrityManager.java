/*
 * Stand-in for the Play Integrity API (outside service). As the API does, it refuses a nonce that
 * is not URL-safe Base64 of at least 16 bytes; otherwise the token is the URL-safe Base64 of the
 * request's details (nonce, package, time), which is what a server reads from a real token.
 */
package com.google.android.play.core.integrity;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class IntegrityManager {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Context context;

    IntegrityManager(Context context) {
        this.context = context;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        String nonce = request.nonce();
        try {
            if (nonce == null || Base64.decode(nonce, FLAGS).length < 16) {
                return Task.forException(new Exception("Integrity API error (-10): NONCE_TOO_SHORT"));
            }
            JSONObject details = new JSONObject()
                    .put("nonce", nonce)
                    .put("requestPackageName", context.getPackageName())
                    .put("timestampMillis", System.currentTimeMillis());
            String token = Base64.encodeToString(new JSONObject().put("requestDetails", details).toString().getBytes("UTF-8"), FLAGS);
            return Task.forResult(new IntegrityTokenResponse(token));
        } catch (IllegalArgumentException e) {
            return Task.forException(new Exception("Integrity API error (-13): NONCE_IS_NOT_BASE64"));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }
}
