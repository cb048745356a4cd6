/*
 * Forwards Facebook access-token changes across the interop bridge. As an AccessTokenTracker it is
 * told when the current token changes. It wraps the new token as Some, or as None when the token
 * was cleared, and pushes it through a synchronous inbound sender. Its owner decides when tracking
 * starts and stops.
 */
package com.elravo.gobandroid.plugins.facebook;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.InteropException;
import com.elravo.gobandroid.plugins.interop.Optional;

final class AccessTokenChangeNotifier extends AccessTokenTracker {
    private static final String TAG = "FacebookPlugin";

    private final ISenderFactory.ISyncInSender<Optional<AccessToken>> onAccessTokenChangedSender;

    AccessTokenChangeNotifier(
            ISenderFactory.ISyncInSender<Optional<AccessToken>> onAccessTokenChangedSender) {
        this.onAccessTokenChangedSender = onAccessTokenChangedSender;
    }

    @Override
    protected void onCurrentAccessTokenChanged(
            AccessToken oldAccessToken, AccessToken currentAccessToken) {
        Log.d(TAG, "AccessTokenForwarded:onCurrentAccessTokenChanged");

        final Optional<AccessToken> tokenOpt;

        if (currentAccessToken != null)
            tokenOpt = Optional.Some(currentAccessToken);
        else
            tokenOpt = Optional.None();

        // A failed send is printed rather than rethrown, so an InteropException does not escape
        // into the SDK's tracker callback.
        try {
            onAccessTokenChangedSender.send(tokenOpt);
        } catch (InteropException e) {
            e.printStackTrace();
        }
    }
}
