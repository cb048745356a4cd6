/*
 * Connects GIServices to the AppsFlyer SDK as a stats sender and as the purchase validator. The
 * constructor sets things up in order: it passes the AppsFlyer id to GIServices, checks the dev
 * key, sets the SDK options, and calls init with a conversion listener that forwards attribution
 * results to GIServices. It then sets the customer user id and starts tracking on the current
 * activity. Most StatsSender callbacks are empty here. SendEvent, OnPurchase, Validate, OnAFIDSet
 * and OnUserIDSet carry the work. OnPurchase either has AppsFlyer validate and log the purchase,
 * or logs a plain af_purchase event when validation is off or not allowed.
 */
package com.elravo.gitraf.networks;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.elravo.giservices.billing.GIPaymentFailReason;
import com.elravo.giservices.billing.GIPurchaseValidator;
import com.elravo.giservices.billing.GIPayPurchaseValidatorListener;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.AdsRequestPersonalizedEnum;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.stats.StatsSender;
import com.elravo.giservices.utils.GILogger;
import com.elravo.gitraf.GITraf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GIAppsFlyer extends StatsSender implements GIPurchaseValidator {
    private GITraf traf;
    private Context appContext;

    public GIAppsFlyer(GITraf _traf, String devKey, String customerUserId) {
        super(Stats.SENDER_AF);
        traf = _traf;

        Context context = traf.GetServices().GetApplication();
        appContext = context.getApplicationContext();
        // The id is read from the SDK before init and handed to GIServices. OnAFIDSet later checks
        // any id it is given against this same SDK value.
        traf.GetServices().WithAFID(AppsFlyerLib.getInstance().getAppsFlyerUID(context));
        CreateFilter(traf.GetServices(), "af_filter");

        // A null or empty key only raises an alert. Init and start still go ahead with that key.
        checkAppsFlyerId(devKey);

        // Debug logging is only turned on here, never off, and follows GISettings.mDebugLogging.
        if (GISettings.mDebugLogging)
            AppsFlyerLib.getInstance().setDebugLog(true);

        AppsFlyerLib.getInstance().setCollectIMEI(false);

        // Each conversion callback hands its data to GIServices: success as a string map, failure
        // as the message, and app-open attribution as is. onAttributionFailure only logs.
        AppsFlyerLib.getInstance().init(devKey, new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                GILogger.d("----------------------------------------------------------------");
                GILogger.d("AF conversion: onAppOpenAttribution");
                for (String attrName : conversionData.keySet()) {
                    GILogger.d(attrName + " = " + conversionData.get(attrName));
                }
                GILogger.d("----------------------------------------------------------------");
                traf.GetServices().OnAppOpenAttribution(conversionData);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                GILogger.d("AF conversion: onAttributionFailure");
            }

            @Override
            public void onConversionDataFail(String errorMessage)
            {
                GILogger.d("AF conversion: onConversionDataFail: " + errorMessage);
                traf.GetServices().WithConversionFailed(errorMessage);
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                GILogger.d("----------------------------------------------------------------");
                GILogger.d("AF conversion: onConversionDataSuccess");
                Map<String, String> convDataStr = new HashMap<String, String>();
                for(Map.Entry<String, Object> entry : conversionData.entrySet()) {
                    String attrName = entry.getKey();
                    Object attrObj = entry.getValue();
                    GILogger.d(attrName + " = " + attrObj);
                    // Null values become empty strings and all others use toString. For example, a
                    // Boolean true becomes "true", so GIServices gets a Map<String, String> with
                    // no nulls.
                    convDataStr.put(attrName, attrObj != null ? attrObj.toString() : "");
                }
                GILogger.d("----------------------------------------------------------------");
                traf.GetServices().WithConversion(convDataStr);
            }
        }, appContext);


        setCustomerUserId2(customerUserId);

        // Tracking needs the activity that GIServices currently holds.
        AppsFlyerLib.getInstance().start(traf.GetServices().GetActivity(), devKey);

        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(10);

        GILogger.d("Traf inited and tracking started, SDK version: " + AppsFlyerLib.getInstance().getSdkVersion());
    }

    private void setCustomerUserId2(String customerUserId)
    {
        // A null or empty id is skipped, so the id set earlier stays with the SDK. OnUserIDSet
        // goes through here as well, so each later non-empty user id replaces it.
        if(customerUserId != null && customerUserId.length() != 0)
        {
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
            GILogger.d("AF SetCustomerUserID: " + customerUserId);
        }
    }


    @Override
    public void OnAFIDSet(String preset, String afid) {
        try
        {
            Application application = traf.GetServices().GetApplication();
            String realAFID = AppsFlyerLib.getInstance().getAppsFlyerUID(application);

            if (!realAFID.equals(afid))
                traf.GetServices().AlertError("GIAppsFlyer: AFID passed doesn't match AFID inside library: " + afid + " VS " + realAFID, "af_check_afid_match_error_dialog");
        }
        catch(Exception e)
        {
            GILogger.e("GIAppsFlyer: OnAFIDSet can't be executed because of exception: " + e.getMessage());
        }
    }


    /**
     * The auction, ad-request, video and lifecycle callbacks below do nothing for this sender.
     */
    @Override
    public void OnAuctionCompleted(String auction, int sequence, String network, String creative, String adType, String placement, float bid) { }

    @Override
    public void OnAuctionFailed(String auction, int sequence, String network, String adType, String placement) { }

    @Override
    public void OnAuctionStarted(String auction, int sequence, String network, String adType, String placement) {}

    @Override
    public void OnAuctionTimedout(String auction, int sequence, String network, String adType, String placement) {}

    @Override
    public void OnBidderFailed(String auction, int sequence, String network, String adType, String placement) {}

    @Override
    public void OnRequestVideo(String bundleName, int sequence, String network, String subNetwork, AdsRequestPersonalizedEnum personalized) {}

    @Override
    public void OnRequestVideoCompleted(String bundleName, int sequence, String adType, String network, String creative, String placeName, AdsRequestPersonalizedEnum personalized) {}

    @Override
    public void OnRequestVideoFailed(String result, int sequence, String network, String mesasge, String placement, String filterName, String adType, AdsRequestPersonalizedEnum personalized) {}

    @Override
    public void OnSlotOnScreen(String bundle, int sequence, String network, String placement, String appName, boolean personalized, boolean perAmount, boolean currency) {}

    @Override
    public void OnInitAds(int sequence, String network) {}

    @Override
    public void OnImpressionConfirm(String placement, int sequence, String network, String adType, String revenue, String campaign, int advertisingId) {}

    @Override
    public void OnInit(String profileCde, String bundlePolicy, int appVersion, String networkEvent) {}

    @Override
    public void OnPause(int sequence) {}

    @Override
    public void OnResume(int sequence) {}

    @Override
    public void OnPrerollPlayed(String placement, int sequence, String network) {}

    @Override
    public void OnInsentiveShown(String placement, int sequence, String network, String adUnitId) {}

    @Override
    public void Flush() {}

    @Override
    public void SendEvent(String userID, AdsEvent event) {
        GILogger.d("Sending event " + event.mEventName + " to Appsflyer");
        Map<String, Object> params = new HashMap<>();
        for (AdsEvent.Metric m: event.mMetrics)
            params.put(m.name, m.value);
        for (AdsEvent.Attribute a: event.mAttributes)
            params.put(a.name, a.value);
        AppsFlyerLib.getInstance().logEvent(appContext, event.mEventName, params);

        // Tutorial_finish is logged twice: under its own name and as af_tutorial_completion, with
        // the same parameters.
        if (event.mEventName.equals("Tutorial_finish"))
            AppsFlyerLib.getInstance().logEvent(appContext, "af_tutorial_completion", params);
    }

    @Override
    public void OnItemUsed(String offerId, int sequence, String eventData) {}

    @Override
    public void OnPurchase(final String name, final String data, final String signature, final String originPrice, final String currency, final String sku, final int quantity,  final boolean validated, final boolean sandbox) {
        GILogger.d("AF purchase - data: " + data);
        GILogger.d("AF purchase - signature: " + signature);
        GILogger.d("AF purchase - price: " + originPrice);
        GILogger.d("AF purchase - currency: " + currency);
        GILogger.d("AF purchase - SKU: " + sku);
        GILogger.d("AF purchase - amount: " + quantity);

        // Validation starts from the appsflyer_purchase_validation setting, which is on unless set
        // to something other than 1.
        boolean enabled = traf.GetAppsFlyerPurchaseValidation();
        // On Amazon, Samsung, Huawei or Facebook billing, validation is switched off with an
        // alert. The purchase is still reported, through the unvalidated branch.
        if(enabled && ValidationForbiddenOfPlatform())
        {
            traf.GetServices().AlertError("GIAppsFlyer: OnPurchase: trying to validate purchase for non Google Play platform", "giappsflyer_validation_non_gp");
            enabled = false;
        }

        // The price must be digits with at most one dot. For example, "4.99" passes, while "4,99"
        // or "$4.99" turns validation off. A null or empty price skips this check.
        if(originPrice != null && !originPrice.isEmpty() && !originPrice.matches("\\d*[.]?\\d*"))
        {
            // AF is unable to process formulas
            traf.GetServices().AlertError("GIAppsFlyer: OnPurchase: trying to validate purchase for non Google Play platform", "giappsflyer_validation_non_gp");
            enabled = false;
        }

        if (enabled) {
            boolean panik = false;

            // panik is true only for a non-null, empty key. It raises an alert but does not stop
            // validation, which still runs with that key.
            if (GISettings.PUBLIC_KEY != null && GISettings.PUBLIC_KEY.isEmpty()) {
                panik = true;
            }

            GILogger.d("AF purchase - will try to validate (GISettings.PUBLIC_KEY " + (panik ? "is empty)" : "is not empty)"));

            if (panik)
                traf.GetServices().AlertError("GIAppsFlyer: billing key is empty so purchase event won't be tracked! Please settle up GISettings.PUBLIC_KEY!", "af_check_billing_key_error_dialog");

            // The incoming values are the defaults. When data parses as JSON with signature or
            // originalJSON fields, those fields replace them. Data that is not JSON lands in the
            // catch, and the incoming values stay.
            String validationSignature = signature;
            String validationData = data;

            try {
                JSONObject reader = new JSONObject(data);

                if (reader.has("signature"))
                    validationSignature = reader.getString("signature");
                else
                    GILogger.d("AF purchase - there's no signature field in full response, will use incoming one");

                if (reader.has("originalJSON"))
                    validationData = reader.getString("originalJSON");
                else
                    GILogger.d("AF purchase - there's no original JSON field in full response, will use incoming one");

            } catch (Exception exc) {
                GILogger.w("AF purchase - original signature/data extraction failed, will use incoming ones: " + exc.getMessage());
            }


            GILogger.d("AF purchase - original signature will be used: " + validationSignature);
            GILogger.d("AF purchase - original data will be used: " + validationData);

            // This listener only logs the outcome, because OnPurchase has no caller waiting on the
            // result.
            AppsFlyerLib.getInstance().registerValidatorListener(appContext, new AppsFlyerInAppPurchaseValidatorListener() {
                @Override
                public void onValidateInApp() {
                    GILogger.d("AF purchase - validated in-app");
                }

                @Override
                public void onValidateInAppFailure(String error) {
                    GILogger.w("AF purchase - error validating: " + error);
                }
            });

            // The trailing null passes no extra event values.
            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(appContext,
                    GISettings.PUBLIC_KEY,
                    validationSignature,
                    validationData,
                    originPrice,
                    currency,
                    null);
        }
        else
        {
            GILogger.d("AF purchase - sending af_purchase directly with no validation: (revenue: " + originPrice + " " + currency + ")");
            // This goes through SendEvent, so it reaches AppsFlyer as an ordinary logged event.
            // The quantity and the validated flag are turned into strings first; for example,
            // quantity 2 becomes "2" and validated false becomes "false".
            SendEvent(traf.GetServices().GetUser().GetUserID(), new AdsEvent("af_purchase")
                    .With("af_currency", currency)
                    .With("af_content_id", sku)
                    .With("af_revenue", originPrice)
                    .With("af_quantity", String.valueOf(quantity))
                    .With("af_validated", validated ? "true" : "false")
                    .With("sandbox", sandbox));
        }
    }

    @Override
    public void Validate(String data, String signature, String price, String currency, final GIPayPurchaseValidatorListener listener) {
        GILogger.d("AF purchase - validating");

        if(ValidationForbiddenOfPlatform())
        {
            traf.GetServices().AlertError("GIAppsFlyer: Validate: trying to validate purchase for non Google Play platform", "giappsflyer_validation_non_gp");
            listener.OnPurchaseValidated();
            return;
        }

        AppsFlyerLib.getInstance().registerValidatorListener(appContext, new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                GILogger.d("AF purchase - validated in-app");
                listener.OnPurchaseValidated();
            }

            @Override
            public void onValidateInAppFailure(String error) {
                GILogger.d("AF purchase - error validating: " + error);
                listener.OnPurchaseFailedToValidate(GIPaymentFailReason.WRONG_RECEIPT);
            }
        });

        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(appContext,
                GISettings.PUBLIC_KEY,
                signature,
                data,
                price,
                currency,
                null);
    }

    @Override
    public void OnUserIDSet(String userID, String platformName) {
        setCustomerUserId2(userID);
    }

    @Override
    public void OnVideoFinished(String networkEvent, int networkPerAmout, String bundleName, String sequenceId, String appVersion, boolean adType, boolean placeName, String campaign, String behaviour, String network, String price) {}

    @Override
    public void OnVideoStarted(String canumber, int appVersion, String event, String offerTotal, String placement, String sequenceId, String network, String revenue) {}

    @Override
    public void OnLogGIResult(int giVersion, int appVersion, int profileSdk, int bundlePolicy, int bundleName, int networkEvent, int networkPerAmount) {}

    /**
     * True when GIServices reports any of these four pay providers as active. This turns off
     * AppsFlyer validation in both OnPurchase and Validate.
     */
    public boolean ValidationForbiddenOfPlatform()
    {
        return traf.GetServices().IsPayActive("Amazon")
                || traf.GetServices().IsPayActive("Samsung")
                || traf.GetServices().IsPayActive("Huawei")
                || traf.GetServices().IsPayActive("Facebook");
    }

    private void checkAppsFlyerId(String appsFlyerId) {
        // A null or empty dev key only raises an alert dialog, under the key
        // af_check_id_error_dialog.
        if (appsFlyerId == null || appsFlyerId.isEmpty())
            traf.GetServices().AlertError("Trying to init AF with an empty ID", "af_check_id_error_dialog");
    }
}
