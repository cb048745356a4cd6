/*
 * Decides when to offer a reward or a web page in response to ad events. OnInsentive turns the
 * "hooks" JSON array from the parent's settings into Hook objects and groups them by event name in
 * mHooks. IncomingEvent looks up the event's name and walks that group in load order. It gives the
 * listener a displayer for the first hook that is ready, within its show counters and matched by
 * Suits. The integration and the listener must be set through their setters before events arrive,
 * or every event is ignored; the integration also supplies the show counters, the video cache
 * check and the displayers' backend.
 */
package com.elravo.giads;

import com.elravo.giads.mediators.gi.InhouseVideoDisplayer;
import com.elravo.giads.mediators.gi.InhouseMediator;
import com.elravo.giads.mediators.gi.InhouseBaseDisplayer;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GILogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Class that observes ad events and suggests to show insentives
// User had opportunity to recieve reward for specific ad action
public class InsentiveDispatcher {

    /**
     * Loaded from JSON by ordinal: a "type" of 0 gives HT_REWARDED and 1 gives HT_WEBVIEW, and any
     * other number throws and stops hook loading.
     */
    public enum HookType {
        HT_REWARDED,
        HT_WEBVIEW
    };

    private GIAds mAds;

    // Collection of hooks, grouped in lists by event name for faster query
    public Map<String, LinkedList<Hook>> mHooks;

    /**
     * One configured hook. It is an inner class, so it is built only through an InsentiveDispatcher
     * instance. A null constraint list means no constraint of that kind.
     */
    public class Hook {

        // Name of event to react on
        public String mEventName;

        // Attribute and metric constraints
        public List<AdsEvent.Attribute> mAttributeConstrains;
        public List<AdsEvent.Metric> mMetricContrains;
        /**
         * Parallel to mMetricContrains by index: 1 means the event metric must be higher, -1 means
         * lower, and 0 means within 0.1 of the constraint value.
         */
        public List<Integer> mMetricEquality;

        // Type of hook - rewarded or webview
        public HookType mType;

        // Data parameter feeded with hook, interpretation depends on hook type
        public String mData;

        // hook parameters
        public String mHookID;
        /**
         * Show limits for mHookID, compared with the integration's daily and global counters; both
         * stay 0 when the JSON has no id.
         */
        public int mHookDaily;
        public int mHookTotal;

        /**
         * Returns true only when every attribute constraint and every metric constraint holds,
         * checked in list order and stopping at the first false. Only the first event entry with a
         * matching name is tested, and a constraint whose name the event lacks fails the hook.
         */
        public boolean Suits(AdsEvent evt) {

            if (mAttributeConstrains != null) {
                // Check every constraint
                for (int ai = 0; ai < mAttributeConstrains.size(); ai++) {
                    // The first event attribute with the same name must have the same value
                    boolean good = false;
                    for (int ei = 0; ei < evt.mAttributes.size(); ei++)
                        if (evt.mAttributes.get(ei).name.equals(mAttributeConstrains.get(ai).name)) {
                            good = evt.mAttributes.get(ei).value
                                    .equals(mAttributeConstrains.get(ai).value);
                            break;
                        }

                    if (!good)
                        return false;
                }
            }

            if (mMetricContrains != null) {
                // Check every constraint
                for (int mi = 0; mi < mMetricContrains.size(); mi++) {
                    // The first event metric with the same name must satisfy the constraint
                    boolean good = false;
                    for (int ei = 0; ei < evt.mMetrics.size(); ei++)
                        if (evt.mMetrics.get(ei).name.equals(mMetricContrains.get(mi).name)) {
                            // Verify equality too
                            boolean strict = false;
                            // Example: a constraint value of 10 with equality 1 passes for an
                            // event value of 11 but not for 10; with equality 0 it passes for 10
                            // and fails for 11.
                            int equality = mMetricEquality.get(mi);

                            if (equality == 0 && Math.abs(evt.mMetrics.get(ei).value -
                                    mMetricContrains.get(mi).value) < 0.1)
                                strict = true;

                            if (equality == 1 && evt.mMetrics.get(ei).value >
                                    mMetricContrains.get(mi).value)
                                strict = true;

                            if (equality == -1 && evt.mMetrics.get(ei).value <
                                    mMetricContrains.get(mi).value)
                                strict = true;

                            good = strict;
                            break;
                        }

                    if (!good)
                        return false;
                }
            }

            return true;
        }
    }

    // Checks hooks of the incoming event and shows the insentive of the first suitable one
    public void IncomingEvent(AdsEvent evt) {
        // Read once before the loop, so every rewarded hook for this event sees the same cache
        // state; IsDisplayerReady itself returns false when no integration is set.
        boolean isDisplayerReady = IsDisplayerReady();

        if (mListener == null || mInhouseMediator == null)
            return;

        // Find all hooks for this event name
        if (!mHooks.containsKey(evt.mEventName))
            return;

        List<Hook> hooks = mHooks.get(evt.mEventName);

        // Find first suitable hook
        for (int i = 0; i < hooks.size(); i++) {
            // Skip rewarded performance if it's not ready
            if (hooks.get(i).mType == HookType.HT_REWARDED && !isDisplayerReady)
                continue;

            // Check if we ave chance to show by counters
            if (hooks.get(i).mHookID != null && !hooks.get(i).mHookID.isEmpty()) {
                int todayShow = mInhouseMediator.getShowCount(hooks.get(i).mHookID);
                int totalShow = mInhouseMediator.getGlobalShows(hooks.get(i).mHookID);
                // A hook is skipped once a count reaches its limit, so with daily 2 and two shows
                // today it no longer qualifies. Hooks without an id bypass the counters entirely.
                if (todayShow >= hooks.get(i).mHookDaily || totalShow >= hooks.get(i).mHookTotal)
                    continue;
            }

            // Check if current event suits
            if (hooks.get(i).Suits(evt)) {
                GILogger.d("!!!! Hook triggered, starting to show insentive");

                // Web view hooks return here, so Shown is not called for them in this method; the
                // displayer gets the hook's data and id.
                if (hooks.get(i).mType == HookType.HT_WEBVIEW) {
                    mListener.ShowInsentive(
                            new InhouseBaseDisplayer(mInhouseMediator,
                                    hooks.get(i).mData, null, null,
                                    hooks.get(i).mHookID));
                    return;
                }

                // By default we are showing rewarded insentive
                // Hook id is optional
                if (hooks.get(i).mHookID != null && !hooks.get(i).mHookID.isEmpty())
                    mInhouseMediator.recordShow(hooks.get(i).mHookID);

                // Only the first suitable hook is shown per event; later hooks in the list are not
                // reached once one triggers.
                mListener.ShowInsentive(
                        GetDisplayer(hooks.get(i).mHookID));
                return;
            }

        }

    }

    // Loads hooks from game settings
    public void OnInsentive(JSONObject settings) {
        GILogger.d("Loading hooks");

        // Any parse error ends loading at that hook, while hooks already put into mHooks stay.
        // Errors include a missing "event", a missing "data" when a type is given, missing "daily"
        // or "total" when an id is given, and an out-of-range type.
        try {

            // Try to load all hooks list
            JSONArray hooksRawList = mAds.GetServices().GetSettings().GetSettingJSONArray("hooks");

            for (int i = 0; i < hooksRawList.length(); i++) {
                JSONObject hookJS = hooksRawList.getJSONObject(i);

                // Convert from raw JSON to POJO
                Hook hook = new Hook();

                hook.mEventName = hookJS.getString("event");

                // The type of hook, optional
                if (hookJS.has("type")) {
                    hook.mType = HookType.values()[hookJS.getInt("type")];
                    hook.mData = hookJS.getString("data");
                } else {
                    hook.mType = HookType.HT_REWARDED;
                    hook.mData = "";
                }

                // The hooks params, optional
                if (hookJS.has("id")) {
                    hook.mHookID = hookJS.getString("id");
                    // Both limits are required whenever "id" is present, otherwise getInt throws.
                    hook.mHookDaily = hookJS.getInt("daily");
                    hook.mHookTotal = hookJS.getInt("total");
                }

                // Attribute constraints
                if (hookJS.has("a")) {
                    JSONArray attributesJS = hookJS.getJSONArray("a");
                    hook.mAttributeConstrains = new LinkedList<>();

                    // Fill attributes
                    for (int ai = 0; ai < attributesJS.length(); ai++) {
                        // Read from non-restful format to thin format
                        AdsEvent.Attribute attr = new AdsEvent.Attribute(
                                attributesJS.getJSONObject(ai).getString("n"),
                                attributesJS.getJSONObject(ai).getString("v"));
                        hook.mAttributeConstrains.add(attr);
                    }
                }

                // Metric constraints
                if (hookJS.has("m")) {
                    JSONArray metricsJS = hookJS.getJSONArray("m");
                    hook.mMetricContrains = new LinkedList<>();
                    hook.mMetricEquality = new LinkedList<>();

                    // Fill metrics
                    for (int mi = 0; mi < metricsJS.length(); mi++) {
                        // Read from non-restful format to thin format
                        AdsEvent.Metric metric = new AdsEvent.Metric(
                                metricsJS.getJSONObject(mi).getString("n"),
                                metricsJS.getJSONObject(mi).getInt("v"));
                        // Metric values are read with getInt, so a fractional "v" in the JSON ends
                        // up as an integer.
                        hook.mMetricContrains.add(metric);

                        // Fill equality
                        if (metricsJS.getJSONObject(mi).has("e")) {
                            // "h" selects higher and "l" selects lower; any other string, like an
                            // absent "e", gives 0, so the equality list always stays the same
                            // length as the metric list.
                            String equality = metricsJS.getJSONObject(mi).getString("e");
                            if (equality.equals("h"))
                                hook.mMetricEquality.add(1);
                            else if (equality.equals("l"))
                                hook.mMetricEquality.add(-1);
                            else
                                hook.mMetricEquality.add(0);
                        } else {
                            // Default is strict
                            hook.mMetricEquality.add(0);
                        }
                    }
                }

                // Put into linked list by name
                if (mHooks.containsKey(hook.mEventName)) {
                    mHooks.get(hook.mEventName).add(hook);
                } else {
                    LinkedList<Hook> list = new LinkedList<>();
                    list.add(hook);
                    mHooks.put(hook.mEventName, list);
                }

                GILogger.d("Hook at " + hook.mEventName);
            }
        } catch (Exception e) {
            GILogger.d("Failed to load hooks: " + e.getMessage());
            // Just ignore, no insentives then
        }
    }

    private InhouseMediator mInhouseMediator;

    public void SetInhouseMediator(InhouseMediator mediator) {
        mInhouseMediator = mediator;
    }

    private InsentiveListener mListener;

    public void SetListener(InsentiveListener listener) {
        mListener = listener;
    }


    /**
     * Starts with no hooks, listener or integration; the setters and OnInsentive fill them in.
     */
    public InsentiveDispatcher(GIAds parent) {
        mAds = parent;
        mHooks = new HashMap<>();
        mInhouseMediator = null;
    }

    /**
     * Rewarded hooks need both a ready cache and a video already in it; this is false while no
     * integration is set.
     */
    public boolean IsDisplayerReady() {
        return mInhouseMediator != null &&
                mInhouseMediator.getCache().isReady() &&
                mInhouseMediator.getCache().isPlayable();

    }

    /**
     * Creates a new rewarded displayer on every call; hookID may be null or empty when the hook
     * had none.
     */
    public AdsDisplayer GetDisplayer(String hookID) {
        return new InhouseVideoDisplayer(mInhouseMediator, hookID);
    }

}
