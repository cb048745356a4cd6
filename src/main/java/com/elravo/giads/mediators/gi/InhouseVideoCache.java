/*
 * Loads one in-house ad at a time through a small state machine: INITED or FAILED may start
 * loading, while LOADING and READY block new loads. prepare asks InhouseBidder for a bid. An http
 * or https request URL is ready at once for web display; any other request is fetched by
 * VideoCache, whose callback sets READY or FAILED. reset clears the fetched assets and starts the
 * next load, and the constructor starts the first.
 */
package com.elravo.giads.mediators.gi;

import com.elravo.giads.RequestCallback;
import com.elravo.giservices.utils.GILogger;

public class InhouseVideoCache {
    private InhouseBidder bidLoader;
    private VideoCache assetCache;
    private MediatorState state;
    private InhouseMediator mediator;
    private String cachedUrl;
    private boolean enabled;
    private String requestUrl;

    public InhouseVideoCache(InhouseMediator mediator) {
        this.mediator = mediator;
        this.bidLoader = new InhouseBidder(mediator);
        this.assetCache = new VideoCache(this.mediator);
        this.state = MediatorState.INITED;
        this.enabled = true;
        this.requestUrl = "";
        prepare();
    }

    public String getAdDirectory()
    {
        return assetCache.getFinalId();
    }

    public String getStoredId() {
        // A null or empty cached URL falls back to the base request id; getId below does the same
        // with the video id.
        if (this.cachedUrl == null || this.cachedUrl.isEmpty())
        {
            return getBaseId();
        }

        return this.cachedUrl;
    }

    public String getBaseId() { return this.assetCache.getRequest(); }

    public String getVideoId() {
        return this.assetCache.getVideoId();
    }

    public String getId() {
        if (this.cachedUrl == null || this.cachedUrl.isEmpty())
        {
            return getVideoId();
        }

        return this.cachedUrl;
    }


    public boolean isReady() {
        return this.state == MediatorState.READY;
    }

    /**
     * True only for a ready ad whose request was not an http or https URL, that is, one loaded
     * through the asset cache.
     */
    public boolean isPlayable() { return this.state == MediatorState.READY && !this.requestUrl.startsWith("http://") && !this.requestUrl.startsWith("https://"); }

    public synchronized void prepare() {
        if (!this.enabled) {
            GILogger.d("CACHE: Not preparing as we can't load");
            return;
        }

        // FAILED is not blocked, so a failed load can be retried by the next prepare call.
        if (this.state == MediatorState.READY || this.state == MediatorState.LOADING) {
            GILogger.d("CACHE: Not preparing cache due to its state: " + this.state);
            return;
        }

        GILogger.d("CACHE: Preparing cache");
        this.state = MediatorState.LOADING;
        // Cleared so that ids from the previous ad never carry into the new one while it loads.
        this.cachedUrl = null;
        this.bidLoader.fetchBid(new BidListener() {
            @Override
            public void onBid(int code, String requestUrl, String bidId, String cachedUrl) {
                GILogger.d("CACHE: BidResult: " + code + " req id: " + requestUrl);
                InhouseVideoCache.this.cachedUrl = cachedUrl;
                InhouseVideoCache.this.requestUrl = requestUrl;

                // A web URL needs no asset request: the state goes to READY and the asset cache is
                // skipped.
                if (requestUrl.startsWith("http://") || requestUrl.startsWith("https://"))
                {
                    GILogger.d("CACHE: OnCacheReadyForWebview");
                    InhouseVideoCache.this.state = MediatorState.READY;
                    return;
                }

                assetCache.requestVideo(InhouseVideoCache.this.mediator.getAds().GetContext(), requestUrl, new RequestCallback() {
                    @Override
                    public void OnRequestFailed(String reason) {
                        GILogger.d("CACHE: RequestFailed: " + reason);
                        InhouseVideoCache.this.state = MediatorState.FAILED;
                    }

                    @Override
                    public void OnRequestCompleted() {
                        GILogger.d("CACHE: OnRequestCompleted");
                        InhouseVideoCache.this.state = MediatorState.READY;
                    }
                });
            }

            @Override
            public void onBidFailed(String reason) {
                GILogger.d("CACHE: BidFailed: " + reason);
                InhouseVideoCache.this.state = MediatorState.FAILED;
            }
        });
    }

    public void reset() {
        this.assetCache.clearCache();
        this.assetCache.resetCache();
        // The state must drop to INITED before prepare; otherwise prepare's READY guard would
        // refuse to load the next ad.
        this.state = MediatorState.INITED;
        prepare();
    }

    public InhouseBidder getBidLoader() {
        return this.bidLoader;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
