/*
 * Stats passes each event to this sender and, once the sender's filter lets it through, SendEvent
 * records it to whichever of the two clients the constructor managed to build. Flush submits what
 * was recorded, and Stats calls it on every pause. The user id from OnUserIDSet is shared state:
 * it is written into each later Kinesis record and added to Pinpoint as a global attribute. Pause
 * and resume stop and start the Pinpoint session, and all other hooks do nothing here.
 */
package com.elravo.giservices.stats;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.regions.Regions;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

/**
 * Sends the events to AWS: through Pinpoint analytics when AWS_SENDER_PINPOINT is 1, as records of
 * the AWS_SENDER_KINESIS_DATA_STREAM Kinesis stream when AWS_SENDER_KINESIS is 1. Events are
 * recorded on SendEvent and submitted on Flush. The key it is activated with is the Cognito
 * identity pool whose credentials both use.
 */
public class AWSSender extends StatsSender {
    /**
     * Used twice: as the Pinpoint application id and as the "app_id" field of every Kinesis
     * record.
     */
    private final String appId;
    /**
     * Stays null when AWS_SENDER_PINPOINT is not 1 or client setup threw, and every method skips
     * it then.
     */
    private PinpointManager pinpoint;
    /**
     * Null under the same conditions as pinpoint, but governed by AWS_SENDER_KINESIS.
     */
    private KinesisRecorder kinesis;
    /**
     * Empty until OnUserIDSet runs, so records saved before that carry "user_id": "".
     */
    private String userId = "";

    public AWSSender(GIServices services, Context context, String appId, String key) {
        // SENDER_AWS is the id under which Stats keeps this sender, so a new instance replaces an
        // older one.
        super(Stats.SENDER_AWS);
        this.appId = appId;
        CreateFilter(services, "aws_filter");
        try {
            // Both clients share this provider and the fixed US_EAST_1 region. The provider caches
            // the credentials it gets for the identity pool named by key.
            CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(context, key, Regions.US_EAST_1);
            // The flags are read only here, so changing AdsSettings later does not affect an
            // instance that already exists.
            if (AdsSettings.AWS_SENDER_PINPOINT == 1)
                pinpoint = new PinpointManager(new PinpointConfiguration(context, appId, Regions.US_EAST_1, credentials));
            if (AdsSettings.AWS_SENDER_KINESIS == 1)
                kinesis = new KinesisRecorder(context.getDir("aws_kinesis", Context.MODE_PRIVATE), Regions.US_EAST_1, credentials);
        } catch (Exception e) {
            // If the Kinesis client fails after Pinpoint was built, Pinpoint stays usable and only
            // Kinesis is off.
            GILogger.e("AWSSender: failed to start the AWS clients: " + e.getMessage());
        }
    }

    @Override
    public void SendEvent(String eventName, AdsEvent event) {
        // One try covers both clients, so a Pinpoint failure also skips the Kinesis record for
        // that event.
        try {
            if (pinpoint != null) {
                AnalyticsEvent pinpointEvent = pinpoint.getAnalyticsClient().createEvent(eventName);
                for (AdsEvent.Attribute a : event.mAttributes)
                    pinpointEvent.addAttribute(a.name, a.value);
                for (AdsEvent.Metric m : event.mMetrics)
                    pinpointEvent.addMetric(m.name, m.value);
                pinpoint.getAnalyticsClient().recordEvent(pinpointEvent);
            }
            if (kinesis != null) {
                JSONObject attributes = new JSONObject();
                for (AdsEvent.Attribute a : event.mAttributes)
                    attributes.put(a.name, a.value);
                JSONObject metrics = new JSONObject();
                for (AdsEvent.Metric m : event.mMetrics)
                    metrics.put(m.name, m.value);
                // Each record is one JSON object, for example {"event_type": name,
                // "event_timestamp": ms since epoch, "app_id", "user_id", "attributes": {...},
                // "metrics": {...}}, saved to the AWS_SENDER_KINESIS_DATA_STREAM stream.
                kinesis.saveRecord(new JSONObject().put("event_type", eventName).put("event_timestamp", System.currentTimeMillis())
                        .put("app_id", appId).put("user_id", userId).put("attributes", attributes).put("metrics", metrics).toString(),
                        AdsSettings.AWS_SENDER_KINESIS_DATA_STREAM);
            }
        } catch (Exception e) {
            GILogger.e("AWSSender: failed to record " + eventName + ": " + e.getMessage());
        }
    }

    /**
     * This method has no try, so an exception from either submit reaches the caller,
     * Stats.OnPause.
     */
    @Override
    public void Flush() {
        if (pinpoint != null)
            pinpoint.getAnalyticsClient().submitEvents();
        if (kinesis != null)
            kinesis.submitAllRecords();
    }

    @Override
    public void OnPause(int ticks) {
        if (pinpoint != null)
            pinpoint.getSessionClient().stopSession();
    }

    @Override
    public void OnResume(int ticks) {
        if (pinpoint != null)
            pinpoint.getSessionClient().startSession();
    }

    @Override
    public void OnUserIDSet(String uid, String platform) {
        // The id is stored before the Pinpoint check, so Kinesis records get it even when Pinpoint
        // is off.
        userId = uid;
        if (pinpoint != null)
            pinpoint.getAnalyticsClient().addGlobalAttribute("user_id", uid);
    }

    /**
     * The remaining hooks are empty: this sender reports only events that pass its filter, plus
     * session and user-id changes.
     */
    @Override public void OnInit(String gid, String uid, int build, String affid) {}
    @Override public void OnAFIDSet(String afid, String affid) {}
    @Override public void OnInitAds(int ticks, String affid) {}
    @Override public void OnAuctionStarted(String aid, int ticks, String network, String affid, String placement) {}
    @Override public void OnAuctionFailed(String aid, int ticks, String network, String affid, String reason) {}
    @Override public void OnBidderFailed(String aid, int ticks, String network, String affid, String reason) {}
    @Override public void OnAuctionCompleted(String aid, int ticks, String network, String affid, String initticks, String completeticks, float price) {}
    @Override public void OnAuctionTimedout(String aid, int ticks, String network, String affid, String reason) {}
    @Override public void OnInsentiveShown(String aid, int ticks, String network, String affid) {}
    @Override public void OnItemUsed(String item, int count, String aid) {}
    @Override public void OnLogGIResult(int nattemps, int dnstimeout, int contimeout, int readtimeout, int status, int completeticks, int ticks) {}
    @Override public void OnPrerollPlayed(String aid, int ticks, String network) {}
    @Override public void OnPurchase(String name, String originalJson, String signature, String price, String currency, String sku, int quantity, boolean validated, boolean sandbox) {}
    @Override public void OnRequestVideo(String aid, int ticks, String network, String affid, AdsRequestPersonalizedEnum personalized) {}
    @Override public void OnRequestVideoCompleted(String aid, int ticks, String network, String affid, String format, String completeticks, AdsRequestPersonalizedEnum personalized) {}
    @Override public void OnRequestVideoFailed(String aid, int ticks, String network, String affid, String format, String reason, String completeticks, AdsRequestPersonalizedEnum personalized) {}
    @Override public void OnSlotOnScreen(String aid, int ticks, String network, String affid, String ticks1, boolean atest, boolean usingalpheus, boolean useCache) {}
    @Override public void OnVideoStarted(String aid, int ticks, String network, String affid, String format, String ticks1, String completeticks, String ticks2) {}
    @Override public void OnVideoFinished(String aid, int ticks, String network, String affid, String format, boolean completed, boolean rewarded, String ticks1, String itemName, String itemCount, String splashBundle) {}
    @Override public void OnImpressionConfirm(String aid, int ticks, String network, String affid, String format, String itext, int value) {}
}
