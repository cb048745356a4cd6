/*
 * Stand-in for the Amazon (AWS) and Firebase analytics senders that Stats uses (outside
 * services): it records and prints what it is sent, and delivers each event, as a batch of one,
 * to the stats path of the game server stand-in, where a run can see it arrive.
 */
package com.elravo.giservices.stats;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import standin.Recorder;

public class RecordingStatsSender extends StatsSender {
    private final Recorder sent;

    public RecordingStatsSender(GIServices services, String id, String appId, String key) {
        super(id);
        sent = new Recorder(id + " sender");
        CreateFilter(services, id + "_filter");
        record("Activated", appId, key);
    }

    private void record(String call, Object... args) {
        sent.record(call + Arrays.toString(args));
    }

    @Override
    public void SendEvent(String eventName, AdsEvent event) {
        StringBuilder values = new StringBuilder();
        for (AdsEvent.Attribute a : event.mAttributes) {
            values.append(' ').append(a.name).append('=').append(a.value);
        }
        for (AdsEvent.Metric m : event.mMetrics) {
            values.append(' ').append(m.name).append('=').append(m.value);
        }
        record("SendEvent", eventName + values);
        try {
            JSONObject json = new JSONObject().put("sender", senderId).put("name", eventName);
            for (AdsEvent.Attribute a : event.mAttributes) {
                json.put(a.name, a.value);
            }
            for (AdsEvent.Metric m : event.mMetrics) {
                json.put(m.name, m.value);
            }
            new GIHTTPHelper(AdsSettings.BASE_URL + "stats").SetPostData(new JSONArray().put(json).toString())
                    .MakeRequest(false, new GIHTTPListener() {
                        @Override
                        public void OnSuccess(String result) {
                        }

                        @Override
                        public void OnError(String error) {
                            record("BatchFailed", error);
                        }
                    });
        } catch (JSONException e) {
            record("BatchFailed", e.getMessage());
        }
    }

    @Override public void Flush() { record("Flush"); }
    @Override public void OnInit(String gid, String uid, int build, String affid) { record("OnInit", gid, uid, build, affid); }
    @Override public void OnPause(int ticks) { record("OnPause", ticks); }
    @Override public void OnResume(int ticks) { record("OnResume", ticks); }
    @Override public void OnUserIDSet(String uid, String platform) { record("OnUserIDSet", uid, platform); }
    @Override public void OnAFIDSet(String afid, String affid) { record("OnAFIDSet", afid, affid); }
    @Override public void OnInitAds(int ticks, String affid) { record("OnInitAds", ticks, affid); }
    @Override public void OnAuctionStarted(String aid, int ticks, String network, String affid, String placement) { record("OnAuctionStarted", aid, network, placement); }
    @Override public void OnAuctionFailed(String aid, int ticks, String network, String affid, String reason) { record("OnAuctionFailed", aid, network, reason); }
    @Override public void OnBidderFailed(String aid, int ticks, String network, String affid, String reason) { record("OnBidderFailed", aid, network, reason); }
    @Override public void OnAuctionCompleted(String aid, int ticks, String network, String affid, String initticks, String completeticks, float price) { record("OnAuctionCompleted", aid, network, price); }
    @Override public void OnAuctionTimedout(String aid, int ticks, String network, String affid, String reason) { record("OnAuctionTimedout", aid, network, reason); }
    @Override public void OnInsentiveShown(String aid, int ticks, String network, String affid) { record("OnInsentiveShown", aid, network); }
    @Override public void OnItemUsed(String item, int count, String aid) { record("OnItemUsed", item, count, aid); }
    @Override public void OnLogGIResult(int nattemps, int dnstimeout, int contimeout, int readtimeout, int status, int completeticks, int ticks) { record("OnLogGIResult", nattemps, status); }
    @Override public void OnPrerollPlayed(String aid, int ticks, String network) { record("OnPrerollPlayed", aid, network); }
    @Override public void OnPurchase(String auid, String alph, String alphText, String price, String iticks, String itext, int quantity, boolean atest, boolean usingalpheus) { record("OnPurchase", auid, price, iticks, itext, quantity); }
    @Override public void OnRequestVideo(String aid, int ticks, String network, String affid, AdsRequestPersonalizedEnum personalized) { record("OnRequestVideo", aid, network); }
    @Override public void OnRequestVideoCompleted(String aid, int ticks, String network, String affid, String format, String completeticks, AdsRequestPersonalizedEnum personalized) { record("OnRequestVideoCompleted", aid, network); }
    @Override public void OnRequestVideoFailed(String aid, int ticks, String network, String affid, String format, String reason, String completeticks, AdsRequestPersonalizedEnum personalized) { record("OnRequestVideoFailed", aid, network, reason); }
    @Override public void OnSlotOnScreen(String aid, int ticks, String network, String affid, String ticks1, boolean atest, boolean usingalpheus, boolean useCache) { record("OnSlotOnScreen", aid, network); }
    @Override public void OnVideoStarted(String aid, int ticks, String network, String affid, String format, String ticks1, String completeticks, String ticks2) { record("OnVideoStarted", aid, network); }
    @Override public void OnVideoFinished(String aid, int ticks, String network, String affid, String format, boolean completed, boolean rewarded, String ticks1, String itemName, String itemCount, String splashBundle) { record("OnVideoFinished", aid, network, completed, rewarded); }
    @Override public void OnImpressionConfirm(String aid, int ticks, String network, String affid, String format, String itext, int value) { record("OnImpressionConfirm", aid, network, value); }
}
