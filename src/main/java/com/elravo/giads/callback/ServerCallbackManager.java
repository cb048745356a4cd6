/*
 * SendCallback queues a URL and Flush sends the head only when sending is enabled, the game is not
 * paused and no request is in flight. On success that URL leaves the queue, the delay resets and
 * the next one goes. On an error it stays at the head and Flush is rescheduled on the main looper.
 * Sending starts disabled, so nothing goes out until SetLoadingEnabled(true).
 */
package com.elravo.giads.callback;

import android.os.Handler;
import android.os.Looper;

import com.elravo.giads.GIAds;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;

import java.util.LinkedList;
import java.util.List;

/**
 * Tells the server that a rewarded ad ran (CONFIRM_URL), one callback at a time while loading is
 * on and the game is in front. A failed callback is retried after CONFIRM_TIMEOUT seconds, each
 * retry CONFIRM_INC times later; at most CONFIRM_MAX_QUEUE callbacks wait, the oldest goes first.
 */
public class ServerCallbackManager {
    private final GIAds ads;
    private final LinkedList<String> queue = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled;
    private boolean paused;
    private boolean sending;
    /**
     * Example: CONFIRM_TIMEOUT 5 and CONFIRM_INC 2 give retries after 5 s, 10 s and 20 s; only a
     * success resets the delay.
     */
    private long retryDelay = AdsSettings.CONFIRM_TIMEOUT * 1000L;

    public ServerCallbackManager(GIAds ads) {
        this.ads = ads;
    }

    public synchronized void SendCallback(String impressionId, List<String> networks) {
        String url = AdsSettings.CONFIRM_URL + "impression_id=" + impressionId
                + "&user=" + ads.GetServices().GetUser().GetUserID()
                + "&networks=" + (networks == null ? "" : String.join(",", networks));
        queue.add(url);
        while (queue.size() > AdsSettings.CONFIRM_MAX_QUEUE) queue.removeFirst();
        Flush();
    }

    public synchronized void SetLoadingEnabled(boolean flag) {
        enabled = flag;
        Flush();
    }

    public synchronized void OnResume() {
        paused = false;
        Flush();
    }

    public synchronized void OnPause() {
        paused = true;
    }

    private synchronized void Flush() {
        // The sending flag keeps exactly one request open at a time, so callbacks go out in queue
        // order.
        if (!enabled || paused || sending || queue.isEmpty()) return;
        sending = true;
        final String url = queue.getFirst();
        new GIHTTPHelper(url).MakeRequest(false, new GIHTTPListener() {
            @Override
            public void OnSuccess(String result) {
                synchronized (ServerCallbackManager.this) {
                    // Removed by value rather than by position, since the head may have been
                    // trimmed away while the request ran.
                    queue.remove(url);
                    sending = false;
                    retryDelay = AdsSettings.CONFIRM_TIMEOUT * 1000L;
                    Flush();
                }
            }

            @Override
            public void OnError(String error) {
                GILogger.w("Server callback failed: " + error);
                synchronized (ServerCallbackManager.this) {
                    sending = false;
                    // The delayed Flush still checks enabled and paused, so a retry that fires
                    // while paused sends nothing until OnResume flushes.
                    handler.postDelayed(ServerCallbackManager.this::Flush, retryDelay);
                    retryDelay *= AdsSettings.CONFIRM_INC;
                }
            }
        });
    }
}
