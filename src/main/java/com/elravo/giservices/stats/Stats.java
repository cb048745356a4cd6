/*
 * Keeps the active senders in a map keyed by id and fans each call out to them. The fan-out runs
 * over a snapshot of the map, so activation can happen on another thread. Game events, including
 * purchases, go through GIServices.RecordGameEvent. Ad events go through RecordInnerEvent and also
 * reach the matching sender hook, which gets a time in seconds and the current AF id. The AF id
 * and user id are kept here so that OnInit and later hooks can pass them on.
 */
package com.elravo.giservices.stats;

import android.content.Context;

import com.elravo.giservices.GIServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Hands events and session changes to every active stats sender. Events recorded before the
 * settings loaded are queued by GIServices and come back through SendQueued, so SendEvent sends
 * only once the settings are in. Purchases and the ads' statistics also reach each sender's hook
 * of the same name.
 */
public class Stats {
    /**
     * These ids are the map keys. Each sender passes its own id to the superclass, and WithSender
     * files the sender under GetID.
     */
    public static final String SENDER_AWS = "aws";
    public static final String SENDER_FIREBASE = "firebase";
    public static final String SENDER_AF = "af";
    public static final String SENDER_FB = "fb";
    public static final String SENDER_D2D = "d2d";

    private final GIServices services;
    /**
     * Insertion order sets which sender each hook reaches first. Replacing a sender under the same
     * id keeps its original position.
     */
    private final Map<String, StatsSender> senders = new LinkedHashMap<>();
    /**
     * Starts as "", so the first SetAFID reports "" as the previous id.
     */
    private String afid = "";
    private String userId = "";

    public Stats(GIServices theServices) {
        services = theServices;
    }

    /**
     * Copying under the lock lets the hooks run without holding it. A WithSender on another thread
     * then cannot disturb a loop that is already running.
     */
    private List<StatsSender> getSenders() {
        synchronized (senders) {
            return new ArrayList<>(senders.values());
        }
    }

    private void toSenders(Consumer<StatsSender> theHook) {
        for (StatsSender sender : getSenders()) {
            theHook.accept(sender);
        }
    }

    private static int ticks() {
        // Whole seconds since the epoch; for example, 12,345,678 ms gives 12,345.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public StatsSender GetSender(String theId) {
        synchronized (senders) {
            return senders.get(theId);
        }
    }

    public void WithSender(StatsSender theSender) {
        synchronized (senders) {
            // A sender with an id already in the map replaces the old one.
            senders.put(theSender.GetID(), theSender);
        }
    }

    /**
     * With theReplace unset, a sender the game already activated is kept, even when the settings
     * activate theirs on another thread at the same time.
     */
    public synchronized void ActivateAWSSender(Context theContext, String theAppId, String theKey, boolean theReplace) {
        // For example, a first call with theReplace false builds a sender. A second call with
        // false keeps it, and a call with true replaces it.
        if (theReplace || GetSender(SENDER_AWS) == null) {
            WithSender(new AWSSender(services, theContext, theAppId, theKey));
        }
    }

    public synchronized void ActivateFirebaseSender(boolean theReplace) {
        if (theReplace || GetSender(SENDER_FIREBASE) == null) {
            WithSender(new FirebaseSender(services));
        }
    }

    public void SetAFID(String theAFID) {
        // Each sender receives the previous id and the new one, in that order.
        String preset = afid;
        afid = theAFID;
        for (StatsSender sender : getSenders()) {
            sender.OnAFIDSet(preset, theAFID);
        }
    }

    public void SetUserID(String theUserID) {
        // The id is kept for OnInit and also passed to the senders right away, with the platform
        // fixed as "android".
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
            // Flush follows OnPause for each sender, so AWS ends its session and then submits the
            // events it recorded.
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
        // Until IsInited is true this call sends nothing. The SendQueued path skips this check.
        if (services.IsInited()) {
            SendQueued(theEvent);
        }
    }

    public void SendQueued(AdsEvent theEvent) {
        for (StatsSender sender : getSenders()) {
            // Each sender filters the event by itself, so one event may reach some senders and not
            // others.
            sender.SendEventFiltered(theEvent.mEventName, theEvent);
        }
    }

    public void EventLevelUp(int theLevel) {
        // Game events go through GIServices rather than straight to the senders. RecordGameEvent
        // decides when they reach SendEvent or SendQueued.
        services.RecordGameEvent(new AdsEvent(AdsEvent.EVENT_LEVEL_UP).With(AdsEvent.METRIC_LEVEL, theLevel));
    }

    public void EventStartLoading() {
        services.RecordGameEvent(new AdsEvent("loading_start"));
    }

    public void EventFinishLoading() {
        services.RecordGameEvent(new AdsEvent("loading_finish"));
    }

    public void EventTutorialStart() {
        services.RecordGameEvent(new AdsEvent("tutorial_start"));
    }

    public void EventTutorialStep(String theStep) {
        services.RecordGameEvent(new AdsEvent("tutorial_step").With("step", theStep));
    }

    public void EventTutorialFinish() {
        services.RecordGameEvent(new AdsEvent("tutorial_finish"));
    }

    public void EventSplashShown() {
        services.RecordGameEvent(new AdsEvent("splash_shown"));
    }

    public void EventAssetsDownloadStartWithType(String theType, int theSize, int theTimeSpent, String theStatus, String theConnection) {
        services.RecordGameEvent(assetsEvent("assets_download_start", theType, theSize, theTimeSpent, theStatus, theConnection));
    }

    public void EventAssetsDownloadFinishWithType(String theType, int theSize, int theTimeSpent, String theStatus, String theConnection) {
        services.RecordGameEvent(assetsEvent("assets_download_finish", theType, theSize, theTimeSpent, theStatus, theConnection));
    }

    private static AdsEvent assetsEvent(String theName, String theType, int theSize, int theTimeSpent, String theStatus, String theConnection) {
        return new AdsEvent(theName).With("type", theType).With("size", theSize).With("time_spent", theTimeSpent)
                .With("status", theStatus).With("connection", theConnection);
    }

    /** The receipt (original JSON and signature) goes encoded, as GIPay sends it. */
    public void EventPurchase(String theOriginalJson, String theSignature, String thePrice, String theCurrency, String theSku,
                              int theAmount, boolean theValidated, String theName, boolean theSandbox) {
        services.RecordGameEvent(new AdsEvent("purchase").With("receipt", theOriginalJson, true).With("signature", theSignature, true)
                .With("price", thePrice).With("currency", theCurrency).With("sku", theSku).With("amount", theAmount)
                .With("validated", theValidated).With("name", theName).With("sandbox", theSandbox));
        // The purchase goes out twice: as a "purchase" event and through each sender's OnPurchase
        // hook. The hook gets the raw receipt and signature.
        toSenders(sender -> sender.OnPurchase(theName, theOriginalJson, theSignature, thePrice, theCurrency, theSku, theAmount, theValidated, theSandbox));
    }
    /**
     * The ads' events go out as inner events of the services.
     */
    public void SendEventLegacy(AdsEvent theEvent) {
        services.RecordInnerEvent(theEvent);
    }

    public void OnInitAds(String theKeysHash) {
        services.RecordInnerEvent(new AdsEvent("init").With("keys", theKeysHash));
        // ticks() runs inside the lambda, once for each sender, so senders reached on either side
        // of a second boundary get values that differ by 1.
        toSenders(sender -> sender.OnInitAds(ticks(), afid));
    }

    public void OnAuctionStarted(String theSlot, String theType, String theBidders) {
        services.RecordInnerEvent(new AdsEvent("auction_start").With("slot", theSlot).With("type", theType).With("bidders", theBidders));
        // The hook's parameters are filled by position: the bidders go where the hook takes
        // network, and the type goes where it takes placement.
        toSenders(sender -> sender.OnAuctionStarted(theSlot, ticks(), theBidders, afid, theType));
    }

    public void OnAuctionTimedout(String theSlot, String theType, String theBidders) {
        services.RecordInnerEvent(new AdsEvent("auction_timeout").With("slot", theSlot).With("type", theType).With("bidders", theBidders));
        toSenders(sender -> sender.OnAuctionTimedout(theSlot, ticks(), theBidders, afid, theType));
    }

    public void OnAuctionCompleted(String theSlot, String theType, String theBidders, String theWinner, long theTime) {
        services.RecordInnerEvent(new AdsEvent("auction_complete").With("slot", theSlot).With("type", theType).With("bidders", theBidders)
                .With("winner", theWinner).With("time", (double) theTime));
        // theTime, a long, widens implicitly to the hook's float parameter, which holds whole
        // numbers exactly only up to 16,777,216.
        toSenders(sender -> sender.OnAuctionCompleted(theSlot, ticks(), theWinner, afid, theBidders, theType, theTime));
    }

    public void OnAuctionFailed(String theSlot, String theType, String theBidders) {
        services.RecordInnerEvent(new AdsEvent("auction_fail").With("slot", theSlot).With("type", theType).With("bidders", theBidders));
        toSenders(sender -> sender.OnAuctionFailed(theSlot, ticks(), theBidders, afid, theType));
    }

    public void OnBidderFailed(String theSlot, String theNetwork, String theReason) {
        services.RecordInnerEvent(new AdsEvent("bid_fail").With("slot", theSlot).With("network", theNetwork).With("reason", theReason));
        toSenders(sender -> sender.OnBidderFailed(theSlot, ticks(), theNetwork, afid, theReason));
    }

    public void OnRequestVideo(String theSlot, String theNetwork, AdsRequestPersonalizedEnum thePersonalized) {
        services.RecordInnerEvent(new AdsEvent("request").With("slot", theSlot).With("network", theNetwork).With("personalized", thePersonalized.name()));
        toSenders(sender -> sender.OnRequestVideo(theSlot, ticks(), theNetwork, afid, thePersonalized));
    }

    public void OnRequestVideoCompleted(String theSlot, String theNetwork, String theAdID, String theFID, AdsRequestPersonalizedEnum thePersonalized) {
        services.RecordInnerEvent(new AdsEvent("request_complete").With("slot", theSlot).With("network", theNetwork).With("ad_id", theAdID)
                .With("fid", theFID).With("personalized", thePersonalized.name()));
        toSenders(sender -> sender.OnRequestVideoCompleted(theSlot, ticks(), theNetwork, afid, theAdID, theFID, thePersonalized));
    }

    public void OnRequestVideoFailed(String theSlot, String theNetwork, String theReason, String theAdID, String theFID, AdsRequestPersonalizedEnum thePersonalized) {
        services.RecordInnerEvent(new AdsEvent("request_fail").With("slot", theSlot).With("network", theNetwork).With("reason", theReason)
                .With("ad_id", theAdID).With("fid", theFID).With("personalized", thePersonalized.name()));
        toSenders(sender -> sender.OnRequestVideoFailed(theSlot, ticks(), theNetwork, afid, theAdID, theReason, theFID, thePersonalized));
    }

    public void OnVideoStarted(String theGameSlot, String theSlot, String theNetwork, String theAdID, String theFID, String thePlacement) {
        services.RecordInnerEvent(new AdsEvent("video_start").With("gameslot", theGameSlot).With("slot", theSlot).With("network", theNetwork)
                .With("ad_id", theAdID).With("fid", theFID).With("placement", thePlacement));
        toSenders(sender -> sender.OnVideoStarted(theSlot, ticks(), theNetwork, afid, theGameSlot, theAdID, theFID, thePlacement));
    }

    public void OnVideoFinished(String theGameSlot, String theSlot, String theNetwork, boolean theFinished, boolean theSkipped,
                                String theAdID, String theFID, String theNetworkKey, String theLastNetwork) {
        services.RecordInnerEvent(new AdsEvent("video_finish").With("gameslot", theGameSlot).With("slot", theSlot).With("network", theNetwork)
                .With("finished", theFinished).With("skipped", theSkipped).With("ad_id", theAdID).With("fid", theFID)
                .With("network_key", theNetworkKey).With("last_network", theLastNetwork));
        toSenders(sender -> sender.OnVideoFinished(theSlot, ticks(), theNetwork, afid, theGameSlot, theFinished, theSkipped, theAdID, theFID, theNetworkKey, theLastNetwork));
    }

    public void OnInsentiveShown(String theAdID, String theFID) {
        services.RecordInnerEvent(new AdsEvent("insentive_show").With("ad_id", theAdID).With("fid", theFID));
        toSenders(sender -> sender.OnInsentiveShown(theAdID, ticks(), theFID, afid));
    }

    public void OnLogGIResult(int theErrorCode, int theStatID, int theState, int theMultiplier, int theValue, int theTimeSpent) {
        services.RecordInnerEvent(new AdsEvent("gi_result").With("error", theErrorCode).With("stat", theStatID).With("state", theState)
                .With("multiplier", theMultiplier).With("value", theValue).With("time", theTimeSpent));
        // The time in seconds is the hook's last argument, after the six values passed in.
        toSenders(sender -> sender.OnLogGIResult(theErrorCode, theStatID, theState, theMultiplier, theValue, theTimeSpent, ticks()));
    }

    public void OnItemUsed(String theResult) {
        services.RecordInnerEvent(new AdsEvent("item_used").With("result", theResult));
        // The result string is passed as the item, the current time in seconds as the count, and
        // "" as the ad id.
        toSenders(sender -> sender.OnItemUsed(theResult, ticks(), ""));
    }

    public void OnImpressionConfirm(String theGameSlot, String theNetworkKey, String theNetwork, String theImpressionID, int theRevenue) {
        services.RecordInnerEvent(new AdsEvent("impression_confirm").With("gameslot", theGameSlot).With("network_key", theNetworkKey)
                .With("network", theNetwork).With("impression_id", theImpressionID).With("revenue", theRevenue));
        // The revenue goes into the hook's final int parameter.
        toSenders(sender -> sender.OnImpressionConfirm(theGameSlot, ticks(), theNetwork, afid, theNetworkKey, theImpressionID, theRevenue));
    }

    public void OnPrerollPlayed(String theName) {
        services.RecordInnerEvent(new AdsEvent("preroll").With("name", theName));
        toSenders(sender -> sender.OnPrerollPlayed(theName, ticks(), ""));
    }

    public void OnSlotOnScreen(String theGameSlot, String theSlot, String theNetwork, boolean theCantShow, boolean theQualify, boolean theAccept) {
        services.RecordInnerEvent(new AdsEvent("slot_on_screen").With("gameslot", theGameSlot).With("slot", theSlot).With("network", theNetwork)
                .With("cant_show", theCantShow).With("qualify", theQualify).With("accept", theAccept));
        // The game slot leads the hook's arguments, and the ad slot goes in the position the hook
        // names ticks1.
        toSenders(sender -> sender.OnSlotOnScreen(theGameSlot, ticks(), theNetwork, afid, theSlot, theCantShow, theQualify, theAccept));
    }
}
