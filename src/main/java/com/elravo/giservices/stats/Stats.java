package com.elravo.giservices.stats;

import android.content.Context;

import com.elravo.giservices.GIServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands events and session changes to every active stats sender. Events recorded before the
 * settings loaded are queued by GIServices and come back through SendQueued, so SendEvent sends
 * only once the settings are in.
 */
public class Stats {
    public static final String SENDER_AWS = "aws";
    public static final String SENDER_FIREBASE = "firebase";
    public static final String SENDER_AF = "af";
    public static final String SENDER_FB = "fb";
    public static final String SENDER_D2D = "d2d";

    private final GIServices services;
    private final Map<String, StatsSender> senders = new LinkedHashMap<>();
    private String afid = "";
    private String userId = "";

    public Stats(GIServices theServices) {
        services = theServices;
    }

    private List<StatsSender> getSenders() {
        synchronized (senders) {
            return new ArrayList<>(senders.values());
        }
    }

    private static int ticks() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public StatsSender GetSender(String theId) {
        synchronized (senders) {
            return senders.get(theId);
        }
    }

    public void WithSender(StatsSender theSender) {
        synchronized (senders) {
            senders.put(theSender.GetID(), theSender);
        }
    }

    /**
     * With theReplace unset, a sender the game already activated is kept.
     */
    public void ActivateAWSSender(Context theContext, String theAppId, String theKey, boolean theReplace) {
        if (theReplace || GetSender(SENDER_AWS) == null) {
            WithSender(new RecordingStatsSender(services, SENDER_AWS, theAppId, theKey));
        }
    }

    public void ActivateFirebaseSender(boolean theReplace) {
        if (theReplace || GetSender(SENDER_FIREBASE) == null) {
            WithSender(new RecordingStatsSender(services, SENDER_FIREBASE, null, null));
        }
    }

    public void SetAFID(String theAFID) {
        String preset = afid;
        afid = theAFID;
        for (StatsSender sender : getSenders()) {
            sender.OnAFIDSet(preset, theAFID);
        }
    }

    public void SetUserID(String theUserID) {
        userId = theUserID;
        for (StatsSender sender : getSenders()) {
            sender.OnUserIDSet(theUserID, "android");
        }
    }

    public void OnCreate() {
    }

    public void OnInit() {
        for (StatsSender sender : getSenders()) {
            sender.OnInit(services.GetProjectID(), userId, (int) services.GetAppVersionNameCode(), afid);
        }
    }

    public void OnSettingsUpdated() {
        for (StatsSender sender : getSenders()) {
            sender.OnSettingsUpdated();
        }
    }

    public void OnPause() {
        for (StatsSender sender : getSenders()) {
            sender.OnPause(ticks());
            sender.Flush();
        }
    }

    public void OnResume() {
        for (StatsSender sender : getSenders()) {
            sender.OnResume(ticks());
        }
    }

    public void SendEvent(AdsEvent theEvent) {
        if (services.IsInited()) {
            SendQueued(theEvent);
        }
    }

    public void SendQueued(AdsEvent theEvent) {
        for (StatsSender sender : getSenders()) {
            sender.SendEventFiltered(theEvent.mEventName, theEvent);
        }
    }

    public void EventLevelUp(int theLevel) {
        services.RecordGameEvent(new AdsEvent(AdsEvent.EVENT_LEVEL_UP).With(AdsEvent.METRIC_LEVEL, theLevel));
    }
}
