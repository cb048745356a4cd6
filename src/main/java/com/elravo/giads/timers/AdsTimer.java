package com.elravo.giads.timers;

import com.elravo.giads.GIAds;
import com.elravo.giservices.GIServices;

import java.util.HashMap;
import java.util.Map;

/**
 * The wait before a placement may show, counted from its registration. The setting "timer_" +
 * placement gives it in seconds; a placement with no wait, or one nobody registered, may always
 * show.
 */
public class AdsTimer {
    private final GIAds ads;
    private final Map<String, Long> intervals = new HashMap<>();
    private final Map<String, Long> registered = new HashMap<>();

    public AdsTimer(GIAds ads) {
        this.ads = ads;
    }

    public synchronized void RegisterPlacement(String placement, AdPlacementStrategy strategy, Runnable onReady) {
        registered.put(placement, System.currentTimeMillis());
        intervals.put(placement, ReadInterval(placement));
    }

    public synchronized void OnSettingsUpdated() {
        for (String placement : registered.keySet()) {
            intervals.put(placement, ReadInterval(placement));
        }
    }

    private long ReadInterval(String placement) {
        GIServices services = ads.GetServices();
        if (services == null || services.GetSettings() == null) return 0;
        return services.GetSettings().GetSettingInt("timer_" + placement, 0) * 1000L;
    }

    /** Whether the placement has a timer of its own. */
    public synchronized boolean Qualify(String placement) {
        Long interval = intervals.get(placement);
        return interval != null && interval > 0;
    }

    public synchronized boolean CanShow(String placement) {
        if (!Qualify(placement)) return true;
        return System.currentTimeMillis() - registered.get(placement) >= intervals.get(placement);
    }
}
