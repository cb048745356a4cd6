package com.elravo.giservices.stats;

import com.elravo.giservices.utils.GIUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Event with a name plus string attributes and numeric metrics, built by chaining With calls.
 */
public class AdsEvent {
    public static final String EVENT_LEVEL_UP = "levelup";
    public static final String METRIC_LEVEL = "level";

    public AdsEvent(String eventName)
    {
        mEventName = eventName;
        mAttributes = new LinkedList<Attribute>();
        mMetrics = new LinkedList<Metric>();
    }

    /**
     * An event under a name that the senders know as it is, such as "ad_impression": no prefix
     * is put before it.
     */
    public AdsEvent(String eventName, boolean keepName)
    {
        this(eventName);
        mKeepName = keepName;
    }

    private boolean mKeepName;

    /**
     * A copy of the event under another name, with copies of its attributes and metrics.
     */
    public AdsEvent(AdsEvent event, String eventName)
    {
        this(eventName);
        for (Attribute a: event.mAttributes)
        {
            With(a.name, a.value);
        }
        for (Metric m: event.mMetrics)
        {
            With(m.name, m.value);
        }
    }

    /**
     * Prefixes only what was added before this call, and each call prefixes again, so calling
     * twice gives "p_p_name".
     */
    public void SetPrefix(String prefix)
    {
        // An empty prefix, or a name kept as it is, leaves everything unchanged instead of adding a
        // bare leading "_"; a null prefix throws here.
        if(prefix.equals("") || mKeepName)
        {
            return;
        }

        mEventName = prefix + "_" + mEventName;
        for (Attribute a: mAttributes)
        {
            a.name = prefix + "_" + a.name;
        }
        for (Metric m: mMetrics)
        {
            m.name = prefix + "_" + m.name;
        }
    }

    public AdsEvent With(String name, double value) {
        Metric m = new Metric(name, value);
        mMetrics.add(m);

        return this;
    }

    /**
     * The int is widened to double, so level 5 is stored as metric value 5.0.
     */
    public AdsEvent With(String name, int value) {
        Metric m = new Metric(name, value);
        mMetrics.add(m);

        return this;
    }

    public AdsEvent With(String name, String value) {
        Attribute a = new Attribute(name, value);

        mAttributes.add(a);

        return this;
    }

    /**
     * Kept as the attribute "true" or "false".
     */
    public AdsEvent With(String name, boolean value) {
        return With(name, String.valueOf(value));
    }

    /**
     * With encode set, the value is kept in the GI server's Base64 form.
     */
    public AdsEvent With(String name, String value, boolean encode) {
        return With(name, encode && value != null ? GIUtils.Encode(value) : value);
    }

    /**
     * The value of the named metric, 0 when the event has none.
     */
    public double GetMetric(String name) {
        for (Metric m: mMetrics)
        {
            if (m.name.equals(name))
            {
                return m.value;
            }
        }
        return 0;
    }

    public static class Metric {
        public Metric(String name, double value) {
            this.name = name;
            this.value = value;
        }

        public String name;
        public double value;
    }

    public static class Attribute {
        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String name;
        public String value;
    }

    public String mEventName;

    public List<Attribute> mAttributes;
    public List<Metric> mMetrics;
}
