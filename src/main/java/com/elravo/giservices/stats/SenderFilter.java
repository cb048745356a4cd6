package com.elravo.giservices.stats;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets through to its sender only the events named in the config's "events" array.
 */
public class SenderFilter {
    public final String mName;
    private final StatsSender sender;
    private final Set<String> events = new HashSet<>();

    public SenderFilter(StatsSender sender, String name, JSONObject config) {
        this.sender = sender;
        this.mName = name;
        Load(config);
    }

    public void Clear() {
        events.clear();
    }

    public void Load(JSONObject config) {
        JSONArray names = config.optJSONArray("events");
        for (int i = 0; names != null && i < names.length(); i++) {
            events.add(names.optString(i));
        }
    }

    /**
     * Sends the event when it passes and tells whether it did.
     */
    public boolean Apply(String eventName, AdsEvent event) {
        if (!events.contains(event.mEventName)) {
            return false;
        }
        sender.SendEvent(eventName, event);
        return true;
    }
}
