/*
 * Delivers incoming deep-link URLs to the other side through a synchronous sender and drops
 * repeats. A URL whose send fails is held as pending until getPendingDeepLinkUrl() hands it out. A
 * URL is dropped if it equals the pending one, or if it equals the last delivered one and arrives
 * within 3000 ms. Both delivery paths update lastUrl and lastTs, so the throttle applies whether a
 * URL was pushed or pulled.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.InteropException;
import com.elravo.gobandroid.plugins.interop.Optional;
import com.elravo.gobandroid.plugins.interop.Result;
import com.elravo.gobandroid.plugins.interop.StringBox;

import java.util.Objects;

public final class DeepLinkHandler {
  private static final String TAG = "GIGSPlugin";

  /**
   * Example: "a" is sent at 1000 ms. A second "a" at 2500 is dropped (1500 < 3000), but one at
   * 4000 is sent (3000 is not < 3000).
   */
  private static final long ThrottleTimeMillis = 3000;

  private final ISenderFactory.ISyncInOutSender<StringBox, Result<Object, Error>> handleDeepLinkSender;
  private @Nullable String pendingUrl;
  private @Nullable String lastUrl;
  private long lastTs;
  private boolean reentrancyFlag;

  DeepLinkHandler(ISenderFactory.ISyncInOutSender<StringBox, Result<Object, Error>> handleDeepLinkSender) {
    this.handleDeepLinkSender = handleDeepLinkSender;
    pendingUrl = null;
    lastUrl = null;
    lastTs = 0;
    reentrancyFlag = false;
  }

  void handleDeepLinkUrl(@Nullable String url) {
    // Guards against a nested call on the same thread, such as one made while the send is still
    // running. The nested URL is dropped, not queued, and the finally clears the flag on every
    // return path.
    if (reentrancyFlag) {
      Log.e(TAG, "DeepLinkHandler: Reentrancy detected");
      return;
    }

    reentrancyFlag = true;
    try {
      if (url == null || url.isEmpty()) {
        return;
      }
      if (Objects.equals(url, pendingUrl)) {
        Log.d(TAG, String.format("DeepLinkHandler: Drop url duplicate (pending): %s", url));
        return;
      }

      long now = System.currentTimeMillis();
      if (Objects.equals(url, lastUrl) && (now - lastTs) < ThrottleTimeMillis) {
        Log.d(TAG, String.format("DeepLinkHandler: Drop url duplicate (throttle): %s", url));
        return;
      }

      if (trySendDeepLink(url)) {
        pendingUrl = null;
        lastUrl = url;
        lastTs = now;
      } else {
        // A non-Ok result and an InteropException both count as failure here. Only the newest
        // failed URL is kept, and a later successful send clears it.
        pendingUrl = url;
      }
    } finally {
      reentrancyFlag = false;
    }
  }

  @NonNull Optional<StringBox> getPendingDeepLinkUrl() {
    if (pendingUrl == null) {
      return Optional.None();
    }

    String result = pendingUrl;
    pendingUrl = null;

    lastUrl = result;
    lastTs = System.currentTimeMillis();

    Log.d(TAG, String.format("DeepLinkHandler: Consuming deepLink: %s", result));

    return Optional.Some(new StringBox(result));
  }

  private boolean trySendDeepLink(@NonNull String url) {
    try {
      Log.d(TAG, String.format("DeepLinkHandler: Sending deepLink: %s", url));
      Result<Object, Error> result = handleDeepLinkSender.send(new StringBox(url));

      Log.d(TAG, String.format("DeepLinkHandler: Send finished with result: %s", result));
      return result.isOk();
    } catch (InteropException e) {
      Log.d(TAG, String.format("DeepLinkHandler: An error occurred while sending deepLink: %s", e));
      return false;
    }
  }
}
