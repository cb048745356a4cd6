/*
 * Forwards game statistics to the eltenix analytics SDK. The constructor sets the SDK log level
 * from the debug flag, initializes the SDK with the given key and the app context, pushes the
 * current user ID and level, and restores the tutorial step counter from saved settings. SendEvent
 * maps level-up and tutorial events to the SDK's dedicated calls and sends every other event as a
 * custom event. Purchases go through OnPurchase. Most SDK calls sit in try blocks whose exceptions
 * are dropped.
 */
package com.elravo.gid2d;

import com.eltenix.analytics.external.DTDLogLevel;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration;
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.AdsRequestPersonalizedEnum;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.stats.StatsSender;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

public class GID2DSender extends StatsSender {
    private GID2DService gid2dService;
    private int tutorialStep;

    public GID2DSender(GID2DService gs, String key, String v) {
        super(Stats.SENDER_D2D);

        gid2dService = gs;
        CreateFilter(gid2dService.GetServices(), "d2d_filter");

        try {
            DTDAnalyticsConfiguration config = new DTDAnalyticsConfiguration();

            if (GISettings.mDebugLogging) {
                config.setLogLevel(DTDLogLevel.Debug);
            } else {
                config.setLogLevel(DTDLogLevel.Error);
            }

            DTDAnalytics analytics = DTDAnalytics.INSTANCE;
            // The completion callback only logs, and it returns null because the callback type
            // expects a return value.
            analytics.setInitializationCompleteCallback(() -> {
                GILogger.d("d2d inited and tracking started, SDK version: evaluated separately");

                return null;
            });
            analytics.initialize(key, config, gid2dService.GetServices().GetContext());

            // The user ID and level are pushed right after initialize; if anything in this block
            // throws, they stay unset until the next OnUserIDSet.
            OnUserUpdated();
        } catch (Exception ex) {
        }

        DTDAnalytics.INSTANCE.getSdkVersion(version -> null);

        // The counter is restored outside the try, so it is read even when SDK setup failed; the
        // default of 0 makes the first counted step 1.
        tutorialStep = (int) gid2dService.GetServices().GetSettingLong("tut_step", 0L);
    }

    @Override
    public void Flush() {
        // Asks the SDK to send the events it has buffered; any failure is ignored.
        try {
            GILogger.d("flushing d2d events");
            DTDAnalytics.INSTANCE.sendBufferedEvents();
        } catch (Exception ex) {
        }
    }

    @Override
    public void OnPurchase(String name, String data, String signature, String priceString, String priceCurrency, String productSKU, int quantity, boolean validated, boolean sandbox) {
        try {
            // The order ID and SKU come from the purchase JSON in data; invalid JSON drops the
            // whole payment silently.
            JSONObject js = new JSONObject(data);

            String id = js.optString("orderId", "");
            String sku = js.optString("productId", "");

            float price = 0;
            // An unparsable price is sent as 0: "4.99" becomes 4.99, while "$4.99" becomes 0.
            try {
                price = Float.parseFloat(priceString);
            } catch (Exception ex) {
            }

            GILogger.d("Purchase to d2d: " + id + " " + sku + " " + price + " " + priceCurrency);

            DTDAnalytics.INSTANCE.realCurrencyPayment(id, price, sku, priceCurrency);
        } catch (Exception ex) {
        }
    }

    @Override
    public void OnUserIDSet(String id, String channel) {
        // Both arguments are ignored; the ID and level are read again from the services' user.
        OnUserUpdated();
    }

    public void OnUserUpdated() {
        try {
            DTDAnalytics.INSTANCE.setUserId(gid2dService.GetServices().GetUser().GetUserID());
            DTDAnalytics.INSTANCE.setCurrentLevel(gid2dService.GetServices().GetUser().GetCustomPropertyInt("g_user_level"));
        } catch (Exception ex) {
        }
    }

    @Override
    public void SendEvent(String eventName, AdsEvent event) {
        // Matching uses the event's own name, not eventName, and is case-sensitive; remapped
        // events return early and are never sent as custom events.
        if (event.mEventName.equals("Levelup")) {
            int level = (int) event.GetMetric("level");

            GILogger.d("d2d remapped levelup " + level);
            DTDAnalytics.INSTANCE.levelUp(level);
            return;
        }

        if (event.mEventName.equals("Tutorial_start")) {
            GILogger.d("d2d remapped tutorial start");
            // Start and finish are sent as fixed negative step values, distinct from the counted
            // steps, which are positive; a start does not reset the counter.
            DTDAnalytics.INSTANCE.tutorial(-1);
            return;
        }

        if (event.mEventName.equals("Tutorial_step")) {
            // The counter is incremented before sending and saved afterwards, so steps keep
            // counting across sessions: a saved 2 makes the next step 3, which is then stored.
            tutorialStep++;
            GILogger.d("d2d remapped tutorial step: " + tutorialStep);
            DTDAnalytics.INSTANCE.tutorial(tutorialStep);
            gid2dService.GetServices().SetSetting("tut_step", tutorialStep);
            return;
        }

        if (event.mEventName.equals("Tutorial_finish")) {
            GILogger.d("d2d remapped tutorial end");
            DTDAnalytics.INSTANCE.tutorial(-2);
            return;
        }

        GILogger.d("Sending event " + event.mEventName + " to d2d");

        DTDCustomEventParameters params = new DTDCustomEventParameters();

        // Metrics are added before attributes, each under its own name, into one parameter set.
        for (AdsEvent.Metric metric : event.mMetrics) {
            params.add(metric.name, metric.value);
        }

        for (AdsEvent.Attribute attr : event.mAttributes) {
            params.add(attr.name, attr.value);
        }

        DTDAnalytics.INSTANCE.customEvent(event.mEventName, params);
    }

    // Other events

    @Override
    public void OnAFIDSet(String afID, String afStatus) {
    }

    /**
     * The remaining StatsSender callbacks are empty, so session, ad request, video and auction
     * statistics never reach the SDK through this sender.
     */
    @Override
    public void OnInit(String device, String version, int ident, String currency) {
    }

    @Override
    public void OnPause(int ticks) {
    }

    @Override
    public void OnResume(int ticks) {
    }

    @Override
    public void OnSlotOnScreen(String slotID, int type, String provider, String status, String reason, boolean cutOff, boolean failed, boolean dropped) {
    }

    @Override
    public void OnVideoStarted(String slotID, int type, String impID, String provider, String status, String auctionID, String eventID, String repeatID) {
    }

    @Override
    public void OnVideoFinished(String slotID, int type, String impID, String provider, String status, boolean clicked, boolean stuck, String auctionID, String eventID, String repeatID, String stickerID) {
    }

    @Override
    public void OnRequestVideo(String slotID, int level, String type, String eventID, AdsRequestPersonalizedEnum arpe) {
    }

    @Override
    public void OnRequestVideoCompleted(String slotID, int level, String type, String eventID, String provider, String currency, AdsRequestPersonalizedEnum arpe) {
    }

    @Override
    public void OnRequestVideoFailed(String slotID, int level, String type, String currency, String reason, String eventID, String repeatID, AdsRequestPersonalizedEnum arpe) {
    }

    @Override
    public void OnAuctionStarted(String slot, int level, String bidders, String eventID, String repeatID) {
    }

    @Override
    public void OnItemUsed(String slot, int level, String eventID) {
    }

    @Override
    public void OnInitAds(int level, String eventID) {
    }

    @Override
    public void OnBidderFailed(String slot, int level, String bidder, String reason, String eventID) {
    }

    @Override
    public void OnAuctionCompleted(String slot, int level, String bidders, String provider, String currency, String eventID, float auctionTime) {
    }

    @Override
    public void OnAuctionFailed(String slot, int level, String bidders, String eventID, String repeatID) {
    }

    @Override
    public void OnAuctionTimedout(String slot, int level, String bidders, String eventID, String repeatID) {
    }

    @Override
    public void OnImpressionConfirm(String slot, int level, String bidders, String impID, String provider, String eventID, int numActive) {
    }

    @Override
    public void OnPrerollPlayed(String braceletID, int link, String eventID) {
    }

    @Override
    public void OnLogGIResult(int successA, int successB, int successC, int successBanner, int failedA, int failedB, int failedC) {
    }

    @Override
    public void OnInsentiveShown(String slot, int level, String repeatID, String eventID) {
    }
}
