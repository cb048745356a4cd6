package com.elravo.giservices.stats;

import com.elravo.giservices.utils.GIEventFilter;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * Lets through to its sender only the events that one of the config's "filters" matches.
 */
public class SenderFilter {
    public final String mName;
    private final StatsSender sender;
    private final List<GIEventFilter> filters = new LinkedList<>();

    public SenderFilter(StatsSender sender, String name, JSONObject config) {
        this.sender = sender;
        this.mName = name;
        Load(config);
    }

    public void Clear() {
        filters.clear();
    }

    public void Load(JSONObject config) {
        filters.addAll(GIEventFilter.CreateFromJSONObject(config));
    }

    /**
     * Sends the event when it passes and tells whether it did.
     */
    public boolean Apply(String eventName, AdsEvent event) {
        for (GIEventFilter filter : filters) {
            if (filter.DoesMatch(event)) {
                sender.SendEvent(eventName, event);
                return true;
            }
        }
        return false;
    }
}
