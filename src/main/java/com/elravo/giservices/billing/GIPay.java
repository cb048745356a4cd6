/*
 * Runs a store-independent in-app purchase flow and leaves each store's specifics to subclasses
 * through the abstract *Impl methods. Purchase checks the enabled, ready and availability state,
 * then either hands off to PurchaseImpl or reports the failure to the listener a second later.
 * Store results come back through OnPurchaseSucceeded, OnPurchaseFailed and the product-query
 * callbacks, which record analytics events and forward to the GIPayListener given in Init.
 * Receipts go through server validation with a local GIPayDatabase record per receipt and user,
 * and failed validations are retried on a delayed thread. An optional product cache is saved with
 * a timestamp and requeried once its lifetime runs out.
 */
package com.elravo.giservices.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import android.util.Pair;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GIAsync;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUIThreadRunnable;
import com.elravo.giservices.utils.GIUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Subclasses must call OnPurchaseImplRequestIDSet from inside PurchaseImpl, because Purchase reads
 * the request ID as soon as PurchaseImpl returns. They report product queries through
 * OnQueryRegisteredProductsImplFinished or OnQueryRegisteredProductsImplFailed, and purchase
 * outcomes through OnPurchaseSucceeded or OnPurchaseFailed.
 */
public abstract class GIPay {
    public abstract String GetName();
    public abstract String GetVersion();
    public static final String mImplNameGoogle = "Google";
    public static final String mImplNameAmazon = "Amazon";
    public static final String mImplNameSamsung = "Samsung";
    public static final String mImplNameHuawei = "Huawei";
    public static final String mImplNameFacebook = "Facebook";

    /**
     * Set by the constructor and never replaced afterwards; every event and setting in this class
     * goes through it.
     */
    protected GIServices mServices;
    protected User mUser;
    /**
     * Stays null until Init. Most listener calls sit inside try/catch, so calling them on a null
     * listener, or a listener that throws, ends in a logged warning rather than a crash. SetUser
     * and OnReadinessChanged check for null instead.
     */
    private GIPayListener listener = null;

    /**
     * Holds the user ID and store as a pair. The synchronized accessors stop a reader from seeing
     * a new ID together with the old store while SetUser is running.
     */
    protected class User {
        public synchronized String GetUserID() { return mUserID; }
        public synchronized String GetUserStore() { return mUserStore; }

        /**
         * Stores the pair first, then records EVENT_USER_UPDATED and calls OnUserSet. Before Init
         * the listener is null, so the values are kept but no callback fires, and nothing replays
         * it later.
         */
        public synchronized void SetUser(String userID, String store) {
            GILogger.d("GIPay [main]: SetUser: userID (" + userID + "), store (" + mUserStore + ")");
            mUserID = userID;
            mUserStore = store;

            if (mServices != null) {
                mServices.RecordInnerEvent(new AdsEvent(EVENT_USER_UPDATED)
                        .With(EVENT_KEY_IMPLEMENTATION, GetName())
                        .With(EVENT_KEY_USER, userID)
                        .With(EVENT_KEY_MARKET, store));
            } else {
                GILogger.e("GIPay [main]: SetUser: services or stats aren't initialized, too early to set up user, wait for Init()");
            }

            if (listener != null) {
                try {
                    listener.OnUserSet(userID, store);
                } catch (Exception e) {
                    GILogger.w("GIPay [main]: OnQueryRegisteredProductsImplFinished: exception on firing user callback: " + e.getMessage());
                }
            } else {
                GILogger.e("GIPay [main]: SetUser: listener isn't initialized, too early to set up user, wait for Init()");
            }
        }

        /**
         * Both start as empty strings rather than null, so GetUserID and GetUserStore never return
         * null unless SetUser is given null.
         */
        private String mUserID = "";
        private String mUserStore = "";
    }

    /**
     * SKUs registered for querying. A HashSet, so registering the same SKU twice keeps one entry.
     * Its size is what the query events report as "requested".
     */
    protected Set<String> mSKUs = new HashSet<>();

    // keys and events names STARTED
    protected final String EVENT_INIT = "gipay_init";
    protected final String EVENT_QUERY_PRODUCTS_STARTED = "gipay_query_products_started";
    protected final String EVENT_QUERY_PRODUCTS_FINISHED = "gipay_query_products_finished";
    protected final String EVENT_QUERY_PRODUCTS_FAILED = "gipay_query_products_failed";
    protected final String EVENT_PURCHASE_STARTED = "gipay_purchase_started";
    protected final String EVENT_PURCHASE_DISABLED = "gipay_purchase_disabled";
    protected final String EVENT_PURCHASE_UNAVAILABLE_SKU = "gipay_purchase_unavailable_sku";
    protected final String EVENT_PURCHASE_NOT_READY = "gipay_purchase_not_ready";
    protected final String EVENT_PURCHASE_SUCCEEDED = "gipay_purchase_succeeded";
    protected final String EVENT_PURCHASE_FAILED = "gipay_purchase_failed";
    protected final String EVENT_USER_UPDATED = "gipay_user_updated";
    protected final String EVENT_VALIDATION_STARTED = "gipay_validation_started";
    protected final String EVENT_VALIDATION_SUCCEEDED = "gipay_validation_succeeded";
    protected final String EVENT_VALIDATION_FAILED = "gipay_validation_failed";
    protected final String EVENT_VALIDATION_ERRORED = "gipay_validation_errored";
    protected final String EVENT_VALIDATION_SKIPPED = "gipay_validation_skipped";

    protected final String EVENT_KEY_IMPLEMENTATION = "implementation";
    protected final String EVENT_KEY_VERSION = "version";
    protected final String EVENT_KEY_QUERY_PRODUCTS_REQUESTED = "requested";
    protected final String EVENT_KEY_QUERY_PRODUCTS_RETURNED = "returned";
    protected final String EVENT_KEY_SKU = "sku";
    protected final String EVENT_KEY_QUANTITY = "quantity";
    protected final String EVENT_KEY_REQUEST_ID = "request_id";
    protected final String EVENT_KEY_RECEIPT_ID = "receipt_id";
    protected final String EVENT_KEY_FAIL_REASON = "fail_reason";
    protected final String EVENT_KEY_FULL_ERROR_INFO = "full_error_info";
    protected final String EVENT_KEY_USER = "user";
    protected final String EVENT_KEY_MARKET = "market";
    protected final String EVENT_KEY_FULL_INFO = "full_info";
    protected final String EVENT_KEY_VALIDATION_ANSWER = "validation_answer";
    protected final String EVENT_KEY_VALIDATION_ATTEMPTS = "validation_attempts";
    protected final String EVENT_KEY_STATUS = "status";
    protected final String EVENT_KEY_BACKGROUND_MODE = "background_mode";
    protected final String EVENT_KEY_VALIDATION_SKIP_REASON = "validation_skip_reason";
    protected final String EVENT_KEY_UNREADY_REASON = "unready_reason";
    // keys and events names FINISHED

    protected final String FILENAME_SETTINGS = "gi.pay";
    protected final String FILENAME_LOG_TAG = "GIPay [main]";
    protected final String SETTING_ENABLED = "gipay_enabled";
    protected final String SETTING_QAPU_ENABLED = "gipay_qapu";
    protected final String SETTING_CACHE_SAVE_TS = "gipay_cache_save_ts";

    /**
     * Starts true and is then replaced in the constructor by the locally persisted value. Remote
     * settings change it in OnSettingsUpdated. In this class IsReady returns exactly this flag.
     */
    protected AtomicBoolean mEnabled = new AtomicBoolean(true);

    protected boolean mServerValidationTestMode = false;
    /**
     * Switch for the QAPU flow, where Purchase on an unavailable SKU queries that SKU first and
     * buys it once the query reports it available. Its default comes from IsQAPUSupported.
     */
    protected AtomicBoolean mQAPUEnabled = new AtomicBoolean(false);
    /**
     * Created in Init, so OnPurchaseSucceeded, OnPurchaseFailed, OnPurchaseImplRequestIDSet and
     * every validation method need Init to have run first. OnPause and OnResume check it for null.
     */
    protected GIPayDatabase mDatabase = null;

    /**
     * Allows only one delayed retry thread at a time. It is set before the thread starts and
     * cleared once the thread wakes up.
     */
    private boolean retryQueued = false;
    private final boolean pendingFlag = false;
    private Thread retryThread = null;
    /**
     * Counts non-background validation attempts across retries. It goes back to 0 on a definite
     * server answer or when the attempt limit forces a skip. Events are recorded only while it
     * equals 1, so a retry chain produces one started, errored or failed event instead of one per
     * attempt.
     */
    private int validationAttempts = 0;

    /**
     * Short-lived hand-off between Purchase and OnPurchaseImplRequestIDSet. SKU and payload are
     * set just before PurchaseImpl, and all three are cleared right after it returns. An empty
     * request ID after PurchaseImpl means the subclass never reported one.
     */
    protected String mCurrentPurchaseRequestID = "";
    protected String mCurrentPurchaseSKU = "";
    protected String mCurrentPurchasePayload = "";
    /**
     * State of the single QAPU purchase in progress. An empty SKU means none is pending, and
     * Purchase starts a new QAPU flow only in that case. The request ID is the UUID that Purchase
     * returned to its caller.
     */
    protected String mCurrentQAPURequestID = "";
    protected String mCurrentQAPUSKU = "";
    protected String mCurrentQAPUPayload = "";

    /**
     * Remote switch for loading the product cache. It starts true so the constructor loads the
     * cache unless the stored setting says otherwise.
     */
    private boolean loadCachedProducts = true;
    /**
     * Set when a cache-invalidation query could not start because the system was not ready.
     * OnReadinessChanged then runs the query once readiness turns true, and a started query clears
     * the flag.
     */
    private boolean queryScheduled = false;

    /**
     * Reads the persisted enabled and QAPU flags before anything else, so the last values received
     * from the server apply even before remote settings arrive. The listener and database do not
     * exist yet, so the constructor only prepares products and the cache.
     */
    public GIPay(GIServices service) {
        GILogger.d(FILENAME_LOG_TAG + ": constructor: created (sandbox: " + IsSandbox() + ", version: " + GetVersion() + ")");

        this.mServices = service;
        mUser = new User();

        // Local settings hold "1" or "0" strings. Any other stored value reads as false. With
        // nothing stored, enabled defaults to "1", and QAPU defaults to "1" only when the subclass
        // supports it.
        mEnabled.set(mServices.GetLocalSettingString(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_ENABLED, "1").contentEquals("1"));
        mQAPUEnabled.set(mServices.GetLocalSettingString(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_QAPU_ENABLED, IsQAPUSupported() ? "1": "0").contentEquals("1"));

        CreateProductsImpl();

        // Cache loading happens only when the subclass supports caching and the load flag is on.
        // After a successful load, checkCachedProducts either requeries at once (for example when
        // no save timestamp is stored, since it then reads 0) or waits out the remaining lifetime.
        if (IsCachedProductsSupported()) {
            updateLoadCachedProductsFlag();

            if (loadCachedProducts) {
                if (CachedProductsLoadImpl()) {
                    GILogger.d(FILENAME_LOG_TAG + ": constructor: cached products loaded");
                    checkCachedProducts();
                }
            }
        }
    }

    /**
     * Must run before any purchase. It stores the listener and creates the database, which is
     * built from the application context rather than the activity. Then it opens the database
     * through OnResume and reports the current readiness, so the listener receives its first
     * OnReadinessChanged here.
     */
    public void Init(Activity activity, GIPayListener listener) {
        GILogger.d(FILENAME_LOG_TAG + ": Init");
        mServices.RecordInnerEvent(new AdsEvent(EVENT_INIT)
                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                .With(EVENT_KEY_VERSION, GetVersion()));

        this.listener = listener;

        mDatabase = new GIPayDatabase(activity.getApplicationContext());

        OnResume();
        OnReadinessChanged();
    }

    /**
     * Subclasses can override this to require more than the enabled flag. Purchase,
     * QueryRegisteredProducts and OnReadinessChanged all read readiness through this method.
     */
    public boolean IsReady() {
        return mEnabled.get();
    }

    /**
     * Subclasses call this whenever their readiness can change. Besides notifying the listener, it
     * is the only place that runs a query left pending by checkCachedProducts.
     */
    protected void OnReadinessChanged() {
        boolean ready = IsReady();
        GILogger.d(FILENAME_LOG_TAG + ": OnReadinessChanged: ready = '" + ready + "', listener = '" + listener + "'");

        if (listener != null) {
            listener.OnReadinessChanged(ready);
        }

        // IsReady is checked again rather than reusing `ready`, so a change between the two calls
        // decides whether the pending query runs.
        if (IsReady() && queryScheduled) {
            GILogger.d(FILENAME_LOG_TAG + ": OnReadinessChanged: start querying as it was scheduled on readiness change to true");
            queryScheduled = false;
            QueryRegisteredProducts();
        }
    }

    /**
     * The payload comes from the database by request ID, so it is the one saved in
     * OnPurchaseImplRequestIDSet when that purchase began. An unknown request ID gives whatever
     * GetPayload returns for a missing entry.
     */
    protected void OnPurchaseSucceeded(String sku, int quantity, String receiptID, String requestID, String fullInfo) {
        String payload = mDatabase.GetPayload(requestID);

        try {
            // Adds the sandbox state to the store's JSON, so {"a":1} becomes
            // {"a":1,"sandbox":false} outside sandbox. If fullInfo is not a JSON object, the parse
            // throws and the original string is passed on unchanged.
            JSONObject json = new JSONObject(fullInfo);
            json.put("sandbox", IsSandbox());
            fullInfo = json.toString();
        } catch (Exception e) {
            GILogger.e(FILENAME_LOG_TAG + ": OnPurchaseSucceeded: Failed to add sandbox flag to full response JSON string: " + e.getMessage());
        }

        GILogger.d(FILENAME_LOG_TAG + ": OnPurchaseSucceeded:\nSKU: " + sku + "\nquantity: " + quantity +
                "\npayload: '" + payload + "'" +
                "\nrequestID: " + requestID +
                "\nsandbox: " + IsSandbox() +
                "\nfull response: " + fullInfo);

        mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_SUCCEEDED)
                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                .With(EVENT_KEY_VERSION, GetVersion())
                .With(EVENT_KEY_SKU, sku)
                .With(EVENT_KEY_QUANTITY, quantity)
                .With(EVENT_KEY_REQUEST_ID, requestID)
                .With(EVENT_KEY_RECEIPT_ID, receiptID)
                .With(EVENT_KEY_FULL_INFO, fullInfo, true));

        try {
            listener.OnPurchaseSucceeded(sku, quantity, receiptID, payload, requestID, fullInfo);
        } catch (Exception e) {
            GILogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: exception on firing success callback: " + e.getMessage());
        }
    }

    /**
     * Short form for store errors that carry no extra detail. The error info becomes an empty
     * string.
     */
    protected void OnPurchaseFailed(GIPayFailReason reason, String sku, String receiptID, String requestID) {
        OnPurchaseFailed(reason, sku, receiptID, requestID, "");
    }

    /**
     * Records the failure with its reason and error text, then reports it with the stored payload,
     * just as the success path does.
     */
    protected void OnPurchaseFailed(GIPayFailReason reason, String sku, String receiptID, String requestID, String errorInfo) {
        String payload = mDatabase.GetPayload(requestID);

        GILogger.d(FILENAME_LOG_TAG + ": OnPurchaseFailed:\nSKU: " + sku + "\nreason: "
                + reason + "\npayload: '" + payload + "'\nfull error info: '" + errorInfo + "'");

        mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_FAILED)
                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                .With(EVENT_KEY_VERSION, GetVersion())
                .With(EVENT_KEY_SKU, sku)
                .With(EVENT_KEY_REQUEST_ID, requestID)
                .With(EVENT_KEY_RECEIPT_ID, receiptID)
                .With(EVENT_KEY_FAIL_REASON, reason.toString())
                .With(EVENT_KEY_FULL_ERROR_INFO, errorInfo));

        try {
            listener.OnPurchaseFailed(reason, sku, receiptID, requestID, payload, errorInfo);
        } catch (Exception e) {
            GILogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: exception on firing fail callback: " + e.getMessage());
        }
    }

    /**
     * Connects a store request ID to the SKU and payload that Purchase stored just before
     * PurchaseImpl. Saving them to the database is what lets later success or failure callbacks,
     * which may come after a restart, hand the caller back its payload.
     */
    protected void OnPurchaseImplRequestIDSet(String requestID) {
        mCurrentPurchaseRequestID = requestID;

        GILogger.d(FILENAME_LOG_TAG + ": OnPurchaseImplRequestIDSet:\nSKU: " + mCurrentPurchaseSKU +
                "\npayload: " + mCurrentPurchasePayload + "\nrequestID: " + mCurrentPurchaseRequestID);

        mDatabase.SavePayload(mCurrentPurchaseRequestID, mCurrentPurchaseSKU, mCurrentPurchasePayload);
    }

    public String Purchase(String sku) {
        return Purchase(sku, "");
    }
    /**
     * Returns a request ID string straight away. In the failure branches that string is a
     * descriptive text, such as "GIPay disabled", rather than a real ID, and the failure callback
     * follows about one second later. Checks run in the order enabled, ready, available, so a
     * disabled system reports DISABLED even when it is also not ready.
     */
    public String Purchase(String sku, String payload) {
        GILogger.d(FILENAME_LOG_TAG + ": Purchase: " + sku + " (payload: '" + payload + "')");

        String requestID = "unknown";
        // Checked before IsReady. With the base IsReady, which only reads this flag, the not-ready
        // branch below can only be reached through a subclass override.
        if (!mEnabled.get()) {
            requestID = "GIPay disabled";

            GILogger.w(FILENAME_LOG_TAG + ": Purchase: Payments system is disabled");
            mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_DISABLED)
                    .With(EVENT_KEY_IMPLEMENTATION, GetName())
                    .With(EVENT_KEY_VERSION, GetVersion())
                    .With(EVENT_KEY_SKU, sku)
                    .With(EVENT_KEY_REQUEST_ID, "GIPay disabled"));

            // Posting the callback to the main looper with a 1000 ms delay means the caller
            // receives the returned request ID before the failure callback arrives, even when
            // Purchase is called on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> notifyPurchaseDisabled(sku, "GIPay disabled", payload), 1000);
        } else if (!IsReady()) {
            // Read once and used for the request ID text, the event and the delayed callback, so
            // all three report the same reason.
            String unreadyReason = GetUnreadyReason();
            requestID = "GIPay isn't ready (" + unreadyReason + ")";

            GILogger.w(FILENAME_LOG_TAG + ": Purchase: Payments system isn't ready (" + unreadyReason + ")");
            mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_NOT_READY)
                    .With(EVENT_KEY_IMPLEMENTATION, GetName())
                    .With(EVENT_KEY_VERSION, GetVersion())
                    .With(EVENT_KEY_SKU, sku)
                    .With(EVENT_KEY_REQUEST_ID, requestID)
                    .With(EVENT_KEY_UNREADY_REASON, unreadyReason));

            final String unreadyRequestID = requestID;
            new Handler(Looper.getMainLooper()).postDelayed(() -> notifyPurchaseUnready(sku, unreadyRequestID, payload, unreadyReason), 1000);
        } else if (!IsAvailable(sku)) {
            boolean qapuStarted = false;

            // QAPU starts only when it is enabled and no other QAPU purchase is pending. A second
            // unavailable SKU during a pending flow fails as unavailable.
            if (mQAPUEnabled.get()) {
                if (mCurrentQAPUSKU.isEmpty()) {
                    RegisterProduct(sku);

                    // The SKU is registered first so later registered-product queries include it.
                    // If the single-product query cannot start, the flow falls through to the
                    // unavailable failure below.
                    boolean queryStarted = QueryProductImpl(sku);
                    GILogger.d("GIPayGoogle [main]: Purchase: query product and QAPU flow started: " + queryStarted);

                    if (queryStarted) {
                        // No store request exists yet, so a random UUID is returned.
                        // OnQueryRegisteredProductsImplFinished later re-enters Purchase with the
                        // saved SKU and payload, and GetQAPURequestID lets subclasses map the
                        // store result back to this UUID.
                        requestID = UUID.randomUUID().toString();
                        GILogger.d("GIPayGoogle [main]: Purchase: QAPU flow detected, request ID created: " + requestID);

                        mCurrentQAPUSKU = sku;
                        mCurrentQAPUPayload = payload;
                        mCurrentQAPURequestID = requestID;

                        qapuStarted = true;
                    }
                }
            }

            if (!qapuStarted) {
                requestID = "unavailable SKU";
                GILogger.w(FILENAME_LOG_TAG + ": Purchase: Product isn't available");

                mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_UNAVAILABLE_SKU)
                        .With(EVENT_KEY_IMPLEMENTATION, GetName())
                        .With(EVENT_KEY_VERSION, GetVersion())
                        .With(EVENT_KEY_SKU, sku)
                        .With(EVENT_KEY_REQUEST_ID, requestID));

                new Handler(Looper.getMainLooper()).postDelayed(() -> notifyPurchaseUnavailable(sku, "unavailable SKU", payload), 1000);
            }
        } else {
            // Happy path. SKU and payload must be set before PurchaseImpl, because PurchaseImpl is
            // expected to call OnPurchaseImplRequestIDSet, which saves both under the new request
            // ID.
            mCurrentPurchaseSKU = sku;
            mCurrentPurchasePayload = payload;
            PurchaseImpl(sku);

            // If the subclass never reported a request ID, the purchase is still started and
            // recorded but under "unknown". No payload is saved in that case.
            if (mCurrentPurchaseRequestID.isEmpty()) {
                GILogger.e(FILENAME_LOG_TAG + ": Purchase: OnPurchaseImplRequestIDSet wasn't called within PurchaseImpl");
                mCurrentPurchaseRequestID = "unknown";
            }
            requestID = mCurrentPurchaseRequestID;

            // Clearing the hand-off fields makes the empty check above work again for the next
            // Purchase call.
            mCurrentPurchaseRequestID = "";
            mCurrentPurchaseSKU = "";
            mCurrentPurchasePayload = "";

            mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_STARTED)
                    .With(EVENT_KEY_IMPLEMENTATION, GetName())
                    .With(EVENT_KEY_VERSION, GetVersion())
                    .With(EVENT_KEY_SKU, sku)
                    .With(EVENT_KEY_REQUEST_ID, requestID));
        }

        return requestID;
    }

    /**
     * Called by subclasses after a registered-product query succeeds, with the available SKUs.
     * `cache` asks for the results to be saved. The listener is notified before any pending QAPU
     * purchase resumes.
     */
    protected void OnQueryRegisteredProductsImplFinished(Set<String> products, boolean cache) {
        GILogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: SKUs amount requested " + mSKUs.size() + " and amount of available products came is " + products.size());

        if (cache) {
            if (IsCachedProductsSupported()) {
                if (CachedProductsSaveImpl()) {
                    // The save timestamp is written only when none is stored, so cache lifetime
                    // counts from the first save and later saves do not push expiry back.
                    // checkCachedProducts removes the timestamp when it invalidates, which lets
                    // the next save start a new lifetime.
                    if (mServices.IsLocalSettingPresent(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_CACHE_SAVE_TS)) {
                        GILogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: cache was saved but timestamp won't be stored as currently there is older one");
                    } else {
                        // A lifetime of 0, or the remote setting missing, means the cache never
                        // expires, so no timestamp is stored and no expiry check is scheduled.
                        int cacheLifetime = CachedProductsGetLifetimeSeconds(0);
                        if (cacheLifetime > 0) {
                            mServices.SaveLocalSetting(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_CACHE_SAVE_TS, System.currentTimeMillis());
                            checkCachedProducts();
                        } else {
                            GILogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: cache was saved and no timestamp is present but nothing will be done as cache do not expire here");
                        }
                    }
                }
            }
        }

        mServices.RecordInnerEvent(new AdsEvent(EVENT_QUERY_PRODUCTS_FINISHED)
                .With(EVENT_KEY_QUERY_PRODUCTS_REQUESTED, mSKUs.size())
                .With(EVENT_KEY_QUERY_PRODUCTS_RETURNED, products.size()));

        try {
            listener.OnProductsAvailable(products);
        } catch (Exception e) {
            GILogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: exception on firing products callback: " + e.getMessage());
        }

        // Resumes a pending QAPU purchase once the query shows its SKU available. If this query
        // did not make it available, the pending state stays and a later query can still finish
        // it.
        if (mQAPUEnabled.get() && !mCurrentQAPUSKU.isEmpty() && IsAvailable(mCurrentQAPUSKU)) {
            GILogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: got SKU that is settled for 'query and purchase unavailable' flow: " + mCurrentQAPUSKU);

            // By now IsAvailable is true, so this call normally takes the PurchaseImpl branch. The
            // QAPU fields are cleared after it returns, so during the call IsQAPUActive is still
            // true for this SKU.
            Purchase(mCurrentQAPUSKU, mCurrentQAPUPayload);

            mCurrentQAPURequestID = "";
            mCurrentQAPUSKU = "";
            mCurrentQAPUPayload = "";
        }
    }

    /**
     * Records the failure and forwards it along with any product details the store still returned.
     * The QAPU state is left as it is here.
     */
    protected void OnQueryRegisteredProductsImplFailed(GIPayFailReason reason, String fullErrorInfo, Set<String> availableProductsDetails) {
        GILogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFailed:" +
                "\nSKUs amount requested: " + mSKUs.size() + "\nfail reason: " + reason + "\nfull error info: " + fullErrorInfo);

        mServices.RecordInnerEvent(new AdsEvent(EVENT_QUERY_PRODUCTS_FAILED)
                .With(EVENT_KEY_QUERY_PRODUCTS_REQUESTED, mSKUs.size())
                .With(EVENT_KEY_FAIL_REASON, reason.toString())
                .With(EVENT_KEY_FULL_ERROR_INFO, fullErrorInfo));

        try {
            listener.OnProductsFailed(reason, fullErrorInfo, availableProductsDetails);
        } catch (Exception e) {
            GILogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFailed: exception on firing products callback: " + e.getMessage());
        }
    }

    /**
     * Store-specific operations. QueryRegisteredProductsImpl and QueryProductImpl return whether a
     * query actually started, and their results come back asynchronously through the callbacks
     * above.
     */
    protected abstract void ClearProductsImpl();
    protected abstract void CreateProductsImpl();
    protected abstract boolean QueryRegisteredProductsImpl();
    protected abstract boolean QueryProductImpl(String storeSKU);

    public abstract boolean IsAvailable(String sku);
    public abstract String GetTitle(String sku);
    public abstract String GetDescription(String sku);
    public abstract double GetPriceAsDouble(String sku);
    public abstract String GetPriceAsString(String sku);
    public abstract String GetCurrencyCode(String sku);
    public abstract String GetCurrencyUnit(String sku);
    public abstract String GetPriceWithCurrency(String sku);
    /**
     * Non-forced form. What forcing changes is up to each subclass.
     */
    public void SetSandbox(boolean isTestMode) {
        SetSandbox(isTestMode, false);
    }
    public abstract void SetSandbox(boolean isTestMode, boolean isForced);
    public abstract boolean IsSandbox();
    /**
     * No-op in this class apart from the warning.
     */
    public void SetSKUExcessivePrefix(String prefix) {
        GILogger.w(FILENAME_LOG_TAG + ": SetSKUExcessivePrefix: that doesn't impact payment system");
    }

    protected abstract void PurchaseImpl(String sku);

    /**
     * Caching is off unless a subclass returns true. The default save and load methods return
     * false, so the constructor and OnQueryRegisteredProductsImplFinished skip their follow-up
     * steps.
     */
    protected boolean IsCachedProductsSupported() { return false; }
    protected void CachedProductsDeleteImpl() {
        GILogger.e(FILENAME_LOG_TAG + ": CachedProductsDeleteImpl: default implementation, nothing will be done");
    }
    protected boolean CachedProductsSaveImpl() {
        GILogger.e(FILENAME_LOG_TAG + ": CachedProductsSaveImpl: default implementation, nothing will be done");
        return false;
    }
    protected boolean CachedProductsLoadImpl() {
        GILogger.e(FILENAME_LOG_TAG + ": CachedProductsLoadImpl: default implementation, nothing will be done");
        return false;
    }

    /**
     * Starts a query only when SKUs are registered, the system is enabled and IsReady is true. It
     * returns false in every other case, and checkCachedProducts uses that false to schedule a
     * retry on readiness.
     */
    public boolean QueryRegisteredProducts() {
        boolean started = false;
        GILogger.d(FILENAME_LOG_TAG + ": QueryRegisteredProducts: mSKUs amount is " + mSKUs.size() + ": " + mSKUs.toString());
        if (mSKUs.isEmpty()) {
            GILogger.w(FILENAME_LOG_TAG + ": QueryRegisteredProducts: No products registered, nothing to query.");
        } else if (!mEnabled.get()) {
            GILogger.w(FILENAME_LOG_TAG + ": QueryRegisteredProducts: Payments system is disabled");
        } else if (IsReady()) {
            started = QueryRegisteredProductsImpl();
        } else {
            String unreadyReason = GetUnreadyReason();
            GILogger.w(FILENAME_LOG_TAG + ": QueryRegisteredProducts: Payments system isn't ready (" + unreadyReason + ")");
        }
        GILogger.d(FILENAME_LOG_TAG + ": QueryRegisteredProducts: started = " + started);

        // A started query clears any pending scheduled query, so OnReadinessChanged will not run a
        // second one.
        if (started) {
            mServices.RecordInnerEvent(new AdsEvent(EVENT_QUERY_PRODUCTS_STARTED)
                    .With(EVENT_KEY_QUERY_PRODUCTS_REQUESTED, mSKUs.size()));
            queryScheduled = false;
        }

        return started;
    }

    /**
     * The log line computes the new count before the validity check, so an invalid SKU is logged
     * as if it were added.
     */
    public void RegisterProduct(String sku) {
        boolean wasPresent = mSKUs.contains(sku);

        GILogger.d(FILENAME_LOG_TAG + ": RegisterProduct: '" + sku + "' (already presented: " + wasPresent + ", now amount: " + (mSKUs.size() + (wasPresent ? 0 : 1)) + ")");

        if (isValidSku(sku)) {
            mSKUs.add(sku);
        } else {
            GILogger.w(FILENAME_LOG_TAG + ": RegisterProduct: wrong SKU passed, skipping it");
        }
    }

    /**
     * Removes invalid entries from the caller's own set before merging, so the passed set is
     * changed. A set that does not support removal throws UnsupportedOperationException when it
     * holds an invalid SKU. A null argument is only logged.
     */
    public void RegisterProducts(Set<String> skus) {
        if (skus != null) {
            GILogger.d(FILENAME_LOG_TAG + ": RegisterProducts before filtering (" + skus.size() + "): " + skus.toString() + " (old amount: " + mSKUs.size() + ")");

            for (Iterator<String> iterator = skus.iterator();iterator.hasNext();) {
                String sku = iterator.next();
                if (!isValidSku(sku)) {
                    GILogger.w(FILENAME_LOG_TAG + ": RegisterProducts: wrong SKU found, removing it: '" + sku + "'");
                    iterator.remove();
                }
            }

            GILogger.d(FILENAME_LOG_TAG + ": RegisterProducts after filtering (" + skus.size() + "): " + skus.toString() + " (old amount: " + mSKUs.size() + ")");

            mSKUs.addAll(skus);

            GILogger.d(FILENAME_LOG_TAG + ": RegisterProducts: new amount is " + mSKUs.size() + ": " + mSKUs.toString());
        } else {
            GILogger.w(FILENAME_LOG_TAG + ": RegisterProducts: null list passed");
        }
    }

    /**
     * Rejects null and empty strings. Whitespace-only SKUs count as valid.
     */
    private boolean isValidSku(String sku) {
        return sku != null && !sku.isEmpty();
    }

    protected abstract Set<String> GetAllProductsSKU();

    public void SetServerValidationTestMode(boolean mode) {
        // The remote flag defaults to 1, so test mode can be changed unless the server sets the
        // flag to something else. When it is blocked, the current mode stays unchanged.
        if (mServices.GetSettings().GetSettingInt("gipay_test_validation_allowed", 1) == 1) {
            if (mode) {
                GILogger.w(FILENAME_LOG_TAG + ": SetServerValidationTestMode: " + mode + " (consider turning OFF in release!)");
            } else {
                GILogger.d(FILENAME_LOG_TAG + ": SetServerValidationTestMode: " + mode);
            }

            mServerValidationTestMode = mode;
        } else {
            GILogger.d(FILENAME_LOG_TAG + ": SetServerValidationTestMode: not allowed by server flag `gipay_test_validation_allowed`");
        }
    }

    /**
     * The purchase argument serves as the receipt ID for database lookups together with userID. A
     * receipt whose record is past RECEIVED or VALIDATION_RETRY is granted without another server
     * call, so a repeated store callback for a handled receipt still reaches OnPurchaseValidated.
     */
    protected void ValidatePurchaseIfNeeded(String sku, String purchase, String userID, String receipt, String store, GIPayPurchaseValidatorListener listener, String requestID) {
        boolean forcePay = (mServices.GetSettings().GetSettingInt("gipay_skip_validation", 0) == 1);

        GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchaseIfNeeded:\nreceiptID: " + purchase + "\nuserID: " + userID + "\nskip validation (background mode): " + forcePay + "\nrequestID: " + requestID);

        GIPayPurchaseRecord record = mDatabase.GetPurchaseRecord(purchase, userID);
        if (record != null) {
            GIPayPurchaseRecordStatus status = record.GetStatus();
            if (status != GIPayPurchaseRecordStatus.RECEIVED && status != GIPayPurchaseRecordStatus.VALIDATION_RETRY) {
                GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchaseIfNeeded: skip validation because product status is already : " + status);
                skipValidation(sku, purchase, userID, receipt, store, listener, requestID, "status is already " + status, forcePay);
                return;
            }
        } else {
            // First sighting of the receipt. The record is created as RECEIVED and tied to the
            // request ID, which is what GetPurchaseStatusWithRequest later looks up.
            mDatabase.CreatePurchase(purchase, userID, GIPayPurchaseRecordStatus.RECEIVED, requestID);
        }

        // when skipping, the purchase is granted at once and still validated in background mode
        if (forcePay) {
            skipValidation(sku, purchase, userID, receipt, store, listener, requestID, "skip_flag", forcePay);
        }

        // With forcePay, the validation below runs in background mode: no attempt counting, no
        // retries and no listener calls, so the grant from skipValidation is the only one.
        validatePurchase(sku, purchase, userID, receipt, store, listener, requestID, forcePay);
    }

    /**
     * Sends one validation request. Inside, `listener` is the validator listener argument, not the
     * GIPayListener field. Only non-background calls count toward the attempt limit.
     */
    private void validatePurchase(String sku, String purchase, String userID, String receipt, String store, GIPayPurchaseValidatorListener listener, String requestID, boolean forcePay) {
        GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchase:\nreceiptID: " + purchase + "\nrequestID: " + requestID + "\nuserID: " + userID + "\nbackground mode: " + forcePay);

        if (!forcePay) {
            validationAttempts++;
            int attemptsMax = mServices.GetSettings().GetSettingInt("gipay_validation_attempts_max", 10);

            GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: validation attempt: " + validationAttempts + " (max: " + (attemptsMax != 0 ? attemptsMax : "unlimitied") + ")");

            // With a limit of 10, attempts 1 to 10 reach the server. The 11th call goes over the
            // limit, grants through skipValidation with reason "limit_reached_10" and resets the
            // counter. A limit of 0 means unlimited attempts.
            if (attemptsMax != 0 && validationAttempts > attemptsMax) {
                GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: limit of attempts reached, giving up the purchase");
                skipValidation(sku, purchase, userID, receipt, store, listener, requestID, "limit_reached_" + attemptsMax, forcePay);
                validationAttempts = 0;
                return;
            }
        }

        if (validationAttempts == 1 || forcePay) {
            mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_STARTED)
                    .With(EVENT_KEY_IMPLEMENTATION, GetName())
                    .With(EVENT_KEY_VERSION, GetVersion())
                    .With(EVENT_KEY_SKU, sku)
                    .With(EVENT_KEY_RECEIPT_ID, purchase)
                    .With(EVENT_KEY_REQUEST_ID, requestID)
                    .With(EVENT_KEY_USER, userID)
                    .With(EVENT_KEY_FULL_INFO, receipt, true)
                    .With(EVENT_KEY_BACKGROUND_MODE, forcePay));
        }

        // Form-encoded POST body. The receipt is encoded with GIUtils.Encode, while the app, user
        // and store values are appended as they are. The user field comes from the services' user,
        // not from the userID argument.
        String data = "c=" + GIUtils.Encode(receipt);
        String url = AdsSettings.VALIDATE_URL;

        data += "&key=VALIDATION_KEY_PLACEHOLDER&";
        data += "app=" + mServices.GetProjectID() + "&";
        data += "user=" + mServices.GetUser().GetUserID() + "&";
        data += "store=" + store;

        GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: url: " + url +
                "\n\r" + "data: "  + data +
                "\n\r" + "raw data before encoding: " + receipt);

        GIHTTPHelper helper = new GIHTTPHelper(url);
        helper.SetPostData(data);

        // Both handlers run when the request finishes, possibly well after this method returns,
        // and they read validationAttempts at that time.
        helper.MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnError(String error) {
                GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: Request failed: " + error +
                        " (" + (forcePay ? "background mode" : "attempts: " + validationAttempts) + ")");

                // Records the error only on the first attempt or in background mode. For the
                // foreground flow it also moves the stored status toward VALIDATION_RETRY, a
                // status that ValidatePurchaseIfNeeded still treats as not validated.
                if (validationAttempts == 1 || forcePay) {
                    mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_ERRORED)
                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                            .With(EVENT_KEY_VERSION, GetVersion())
                            .With(EVENT_KEY_SKU, sku)
                            .With(EVENT_KEY_RECEIPT_ID, purchase)
                            .With(EVENT_KEY_REQUEST_ID, requestID)
                            .With(EVENT_KEY_USER, userID)
                            .With(EVENT_KEY_FULL_INFO, receipt, true)
                            .With(EVENT_KEY_VALIDATION_ANSWER, error)
                            .With(EVENT_KEY_BACKGROUND_MODE, forcePay));

                    if (!forcePay) {
                        mDatabase.UpdatePurchaseStatus(purchase, GIPayPurchaseRecordStatus.RECEIVED, GIPayPurchaseRecordStatus.VALIDATION_RETRY);
                    }
                }

                // Every foreground network error schedules a retry after
                // AdsSettings.GIPAY_PAY_RETRY seconds. Background-mode errors are only recorded.
                if (!forcePay) {
                    retryValidation(AdsSettings.GIPAY_PAY_RETRY, sku, purchase, userID, receipt, store, listener, requestID);
                }
            }

            @Override
            public void OnSuccess(String result) {
                GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: answer got: " + result +
                        " (" + (forcePay ? "background mode" : "attempts: " + validationAttempts) + ")");

                // A body that is not JSON, or has no "status" string, becomes "INVALID", which
                // falls into the retry branch below.
                String status = "";

                try {
                    JSONObject json = new JSONObject(result);
                    status = json.getString("status");
                } catch (Exception e) {
                    GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: Failed to parse validation response: " + e.getMessage());
                    status = "INVALID";
                }

                // Only "OK", "DUPLICATE" and "FAIL" are definite answers. Any other status,
                // including "INVALID" from a parse error, is treated as temporary and retried in
                // the foreground flow.
                boolean pay = status.equals("OK");
                boolean ignore = status.equals("DUPLICATE");
                boolean fail = status.equals("FAIL");
                boolean retry = !(pay || ignore || fail);

                GILogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: status: '" + status + "', retry validation: " + retry);

                if (retry) {
                    if (validationAttempts == 1 || forcePay) {
                        mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_FAILED)
                                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                                .With(EVENT_KEY_VERSION, GetVersion())
                                .With(EVENT_KEY_SKU, sku)
                                .With(EVENT_KEY_RECEIPT_ID, purchase)
                                .With(EVENT_KEY_REQUEST_ID, requestID)
                                .With(EVENT_KEY_USER, userID)
                                .With(EVENT_KEY_FULL_INFO, receipt, true)
                                .With(EVENT_KEY_VALIDATION_ANSWER, result)
                                .With(EVENT_KEY_STATUS, status)
                                .With(EVENT_KEY_BACKGROUND_MODE, forcePay));

                        if (!forcePay) {
                            mDatabase.UpdatePurchaseStatus(purchase, GIPayPurchaseRecordStatus.RECEIVED, GIPayPurchaseRecordStatus.VALIDATION_RETRY);
                        }
                    }
                    if (!forcePay) {
                        retryValidation(AdsSettings.GIPAY_PAY_RETRY, sku, purchase, userID, receipt, store, listener, requestID);
                    }
                } else {
                    // Recorded for every definite answer, including "FAIL", since a server reply
                    // that settles the receipt ends the retry chain.
                    mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_SUCCEEDED)
                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                            .With(EVENT_KEY_VERSION, GetVersion())
                            .With(EVENT_KEY_SKU, sku)
                            .With(EVENT_KEY_RECEIPT_ID, purchase)
                            .With(EVENT_KEY_REQUEST_ID, requestID)
                            .With(EVENT_KEY_USER, userID)
                            .With(EVENT_KEY_FULL_INFO, receipt, true)
                            .With(EVENT_KEY_VALIDATION_ANSWER, result)
                            .With(EVENT_KEY_STATUS, status)
                            .With(EVENT_KEY_VALIDATION_ATTEMPTS, validationAttempts)
                            .With(EVENT_KEY_BACKGROUND_MODE, forcePay));

                    // Only the foreground flow resets the counter and calls the validator
                    // listener. "FAIL" maps to WRONG_RECEIPT.
                    if (!forcePay) {
                        validationAttempts = 0;
                        if (pay) {
                            listener.OnPurchaseValidated();
                        } else if (ignore) {
                            listener.OnPurchaseDuplicate();
                        } else {
                            listener.OnPurchaseFailedToValidate(GIPaymentFailReason.WRONG_RECEIPT);
                        }
                    }
                }
            }
        });
    }

    /**
     * Grants the purchase without a server answer, recording the reason (an earlier status, the
     * skip flag or the attempt limit) together with the attempt count at that moment.
     */
    private void skipValidation(String sku, String purchase, String userID, String receipt, String store, GIPayPurchaseValidatorListener listener, String requestID, String reason, boolean forcePay) {
        GILogger.d(FILENAME_LOG_TAG + ": SkipValidation:\nreceiptID: " + purchase + "\nuserID: " + userID);

        mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_SKIPPED)
                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                .With(EVENT_KEY_VERSION, GetVersion())
                .With(EVENT_KEY_SKU, sku)
                .With(EVENT_KEY_RECEIPT_ID, purchase)
                .With(EVENT_KEY_REQUEST_ID, requestID)
                .With(EVENT_KEY_USER, userID)
                .With(EVENT_KEY_FULL_INFO, receipt, true)
                .With(EVENT_KEY_VALIDATION_ATTEMPTS, validationAttempts)
                .With(EVENT_KEY_VALIDATION_SKIP_REASON, reason)
                .With(EVENT_KEY_BACKGROUND_MODE, forcePay));

        listener.OnPurchaseValidated();
    }

    /**
     * Delay is in seconds. A positive delay starts at most one sleeping thread. Once it wakes, the
     * thread calls this method again with 0, so the database and user checks run again before
     * validatePurchase, now on that thread.
     */
    private void retryValidation(int delay, String sku, String purchase, String userID, String receipt, String store, GIPayPurchaseValidatorListener listener, String requestID) {

        // Gives up when the database reports no purchase waiting for retry, for example after
        // another path has already settled it.
        if(!mDatabase.HasPurchasesToRetryValidation()){
            GILogger.d(FILENAME_LOG_TAG + ": RetryValidation: no purchases to retry validation");
            return;
        }

        // Retries need a non-empty services user ID. Without one the retry chain stops here and is
        // not queued again.
        final String id = mServices.GetUser().GetUserID();
        if (id == null || id.isEmpty()) {
            GILogger.d(FILENAME_LOG_TAG + ": RetryValidation: Can't send payments prior to getting user id");
            return;
        }

        if (delay > 0) {
            // While a retry is queued, further retry requests are dropped instead of stacking
            // threads, so only the arguments of the first request are retried.
            if (retryQueued) {
                GILogger.d(FILENAME_LOG_TAG + ": RetryValidation: Pay already queued");
                return;
            }
            retryQueued = true;

            retryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    GILogger.d(FILENAME_LOG_TAG + ": RetryValidation: Retrying in " + delay + " seconds");
                    try {
                        // An interrupted sleep is only logged, and the retry then goes ahead
                        // early.
                        Thread.sleep(delay * 1000);
                    } catch (Exception e) {
                        GILogger.d(FILENAME_LOG_TAG + ": RetryValidation: exception on sleeping: " + e.getMessage());
                    }
                    GILogger.d(FILENAME_LOG_TAG + ": RetryValidation: Pushing pay after delay");
                    // Cleared before the re-check so a failure in the coming attempt can queue the
                    // next retry.
                    retryQueued = false;
                    if (retryThread != null) {
                        synchronized (retryThread) {
                            retryThread = null;
                        }
                    }
                    retryValidation(0, sku, purchase, userID, receipt, store, listener, requestID);
                }
            });
            retryThread.start();
        } else {
            validatePurchase(sku, purchase, userID, receipt, store, listener, requestID, false);
        }
    }

    /**
     * Returns UNKNOWN both when no record exists and when the lookup throws, so callers cannot
     * tell those two cases apart.
     */
    public GIPayPurchaseRecordStatus GetPurchaseStatusWithRequest(String requestID) {
        GILogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithRequest: requestID: " + requestID);

        GIPayPurchaseRecordStatus result = GIPayPurchaseRecordStatus.UNKNOWN;
        try {
            GIPayPurchaseRecord record = mDatabase.GetPurchaseRecordWithRequest(requestID);
            if (record == null) {
                GILogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithRequest: no record in database");
            } else {
                result = record.GetStatus();
            }
        } catch (Exception e) {
            GILogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithRequest: exception: " + e.getMessage());
        }

        GILogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithRequest: result: " + result);

        return result;
    }

    /**
     * Same lookup as ValidatePurchaseIfNeeded, by receipt and user. A missing record or an
     * exception gives UNKNOWN.
     */
    public GIPayPurchaseRecordStatus GetPurchaseStatusWithReceipt(String receiptID, String userID) {
        GILogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithReceipt:\nreceipt: " + receiptID + "\nuser: " + userID);

        GIPayPurchaseRecordStatus result = GIPayPurchaseRecordStatus.UNKNOWN;
        try {
            GIPayPurchaseRecord record = mDatabase.GetPurchaseRecord(receiptID, userID);
            if (record == null) {
                GILogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithReceipt: no record in database");
            } else {
                result = record.GetStatus();
            }
        } catch (Exception e) {
            GILogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithReceipt: exception: " + e.getMessage());
        }

        GILogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithReceipt: result: " + result);

        return result;
    }

    /**
     * The first value is whether the receipt counts as already used. The second is a text
     * explaining why.
     */
    protected Pair<Boolean, String> IsReceiptConsumed(String receiptID, String userID, String sku) {
        GILogger.d(FILENAME_LOG_TAG + ": IsReceiptConsumed: SKU: '" + sku + "', receiptID: '" + receiptID + "', userID: '" + userID + "'");

        Pair<Boolean, String> result;

        GIPayPurchaseRecord record = mDatabase.GetPurchaseRecord(receiptID, userID);
        if (record == null) {
            GILogger.d(FILENAME_LOG_TAG + ": IsReceiptConsumed: not consumed as there is no record in database");
            result = new Pair<Boolean, String>(false, "No database record");
        } else {
            GIPayPurchaseRecordStatus status = record.GetStatus();
            // CONSUMED and UNAVAILABLE both count as consumed. Every other status, and a missing
            // record, counts as not consumed.
            boolean consumed = (status == GIPayPurchaseRecordStatus.CONSUMED || status == GIPayPurchaseRecordStatus.UNAVAILABLE);
            GILogger.d(FILENAME_LOG_TAG + ": IsReceiptConsumed: consumed: " + consumed + " (as status: " + status + ")");
            result = new Pair<Boolean, String>(consumed, "Record of type: " + status.toString());
        }
        GILogger.d(FILENAME_LOG_TAG + ": IsReceiptConsumed: consumed: " + result.first + " (desc: " + result.second + ")");

        return result;
    }

    /**
     * QAPU is off by default. A subclass that returns true makes the QAPU flag default to on in
     * the constructor and in OnSettingsUpdated.
     */
    protected boolean IsQAPUSupported() { return false; }
    protected boolean IsQAPUActive(String sku) {
        return (mQAPUEnabled.get() && mCurrentQAPUSKU.equals(sku));
    }
    /**
     * Lets a subclass find the UUID that Purchase returned for a QAPU purchase. Returns null when
     * QAPU is off or the SKU is not the pending one.
     */
    protected String GetQAPURequestID(String sku) {
        if (IsQAPUActive(sku)) {
            return mCurrentQAPURequestID;
        }
        return null;
    }

    /**
     * Runs from the delayed main-looper post in Purchase, with the descriptive text as the request
     * ID.
     */
    private void notifyPurchaseDisabled(String sku, String requestID, String payload) {
        try {
            listener.OnPurchaseFailed(GIPayFailReason.DISABLED, sku, "no receipt (disabled)", requestID, payload, "System is disabled from server");
        } catch (Exception e) {
            GILogger.w(FILENAME_LOG_TAG + ": Purchase: exception on firing disabled purchase callback: " + e.getMessage());
        }
    }

    private void notifyPurchaseUnavailable(String sku, String requestID, String payload) {
        try {
            listener.OnPurchaseFailed(GIPayFailReason.UNAVAILABLE_SKU, sku, "no receipt (unavailable SKU)", requestID, payload, "Product isn't available");
        } catch (Exception e) {
            GILogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: exception on firing unavailable callback: " + e.getMessage());
        }
    }

    private void notifyPurchaseUnready(String sku, String requestID, String payload, String unreadyReason) {
        try {
            listener.OnPurchaseFailed(GIPayFailReason.UNREADY, sku, "no receipt (unavailable SKU)", requestID, payload, "Payments system isn't ready (" + unreadyReason + ")");
        } catch (Exception e) {
            GILogger.w(FILENAME_LOG_TAG + ": Purchase: exception on firing unready callback: " + e.getMessage());
        }
    }

    public String GetUserID() { return mUser.GetUserID(); }
    public String GetUserStore() { return mUser.GetUserStore(); }

    /**
     * Only "Disabled from server" is a real reason in this class. An IsReady override that returns
     * false while enabled gives "Unknown" unless the subclass overrides this too.
     */
    public String GetUnreadyReason() {
        if (IsReady()) return "Empty (it is ready)";
        else if (!mEnabled.get()) return "Disabled from server";
        else return "Unknown";
    }

    /**
     * Pairs with OnResume. The database is closed while paused and reopened on resume, and both
     * calls do nothing before Init creates it.
     */
    public void OnPause() {
        GILogger.d(FILENAME_LOG_TAG + ": OnPause");
        if (mDatabase != null) {
            mDatabase.Close();
        }
    }

    public void OnResume() {
        GILogger.d(FILENAME_LOG_TAG + ": OnResume");
        if (mDatabase != null) {
            mDatabase.Open();
        }
    }

    public void OnDestroy() {
        GILogger.d(FILENAME_LOG_TAG + ": OnDestroy");
    }

    public void OnActivityResult(final int requestCode, final int resultCode, final Intent data) {
        GILogger.d(FILENAME_LOG_TAG + ": OnActivityResult:\nrequest code: " + requestCode + "\nresult code: " + resultCode + "\nintent: " + data);
    }

    /**
     * Applies the server's values for the enabled and QAPU flags, then the cache-load flag. An
     * exception in the flag block is logged and skips the rest of that block, but the cache step
     * still runs.
     */
    public void OnSettingsUpdated() {
        GILogger.d(FILENAME_LOG_TAG + ": OnSettingsUpdated");

        try {
            // Any non-zero server value means enabled. A change is saved locally as "1" or "0", so
            // the next constructor starts from it, and readiness listeners are told.
            boolean enabled = mServices.GetSettings().GetSettingInt(SETTING_ENABLED, 1) != 0;

            if (enabled != mEnabled.get()) {
                GILogger.d(FILENAME_LOG_TAG + ": OnSettingsUpdated: enabled changed: " + mEnabled.get() + " -> " + enabled);
                mEnabled.set(enabled);
                mServices.SaveLocalSetting(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_ENABLED, enabled ? "1" : "0");

                OnReadinessChanged();
            }

            // When the server gives no value, the subclass's QAPU support decides. Changing it
            // does not cancel a QAPU purchase already pending.
            boolean qapuEnabled = mServices.GetSettings().GetSettingInt(SETTING_QAPU_ENABLED, IsQAPUSupported() ? 1 : 0) != 0;

            if (qapuEnabled != mQAPUEnabled.get()) {
                GILogger.d(FILENAME_LOG_TAG + ": OnSettingsUpdated: QAPU enabled changed: " + mQAPUEnabled.get() + " -> " + qapuEnabled);
                mQAPUEnabled.set(qapuEnabled);
                mServices.SaveLocalSetting(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_QAPU_ENABLED, qapuEnabled ? "1" : "0");
            }
        } catch (Exception e) {
            GILogger.d(FILENAME_LOG_TAG + ": OnSettingsUpdated: exception: " + e.getMessage());
        }

        // The cache is reloaded only when the load flag has just changed and is now true. A flag
        // that stays true does not reload it again.
        if (IsCachedProductsSupported()) {
            if (updateLoadCachedProductsFlag()) {
                if (loadCachedProducts) {
                    CachedProductsLoadImpl();
                }
            }
        }
    }

    /**
     * Returns true only when the flag value actually changed. The key is built from the store
     * name, so "Google" gives "gipay_google_load_cached_products". Exceptions leave the flag as it
     * was and return false.
     */
    private boolean updateLoadCachedProductsFlag() {
        boolean result = false;

        if (mServices != null) {
            try {
                String loadCachedKey = ("gipay_" + GetName() + "_load_cached_products").toLowerCase();

                // Starts from the value stored in the services, then lets the remote int setting
                // override it once the services are initialized. The new value is written back so
                // the next startup can read it before initialization.
                boolean tmpFlag = mServices.GetSettingBoolean(loadCachedKey, true);
                if (mServices.IsInited()) {
                    tmpFlag = mServices.GetSettings().GetSettingInt(loadCachedKey, 1) != 0;
                }
                if (tmpFlag != loadCachedProducts) {
                    GILogger.d("GIPayGoogle [main]: UpdateLoadCachedProductsFlag: " +
                            loadCachedProducts + " -> " + tmpFlag);
                    loadCachedProducts = tmpFlag;
                    mServices.SetSetting(loadCachedKey, loadCachedProducts);

                    result = true;
                }
            } catch (Exception e) {
                GILogger.d(FILENAME_LOG_TAG + ": UpdateLoadCachedProductsFlag: exception: " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Decides whether the cache has expired. If it has, it requeries every cached and registered
     * SKU. If not, it waits out the rest of the lifetime and checks again. A lifetime of 0 means
     * nothing is done.
     */
    private void checkCachedProducts() {
        GILogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: start");

        int lifetimeSeconds = CachedProductsGetLifetimeSeconds(0);
        if (lifetimeSeconds > 0) {
            long timeNow = System.currentTimeMillis();
            // With no stored timestamp this reads 0, so the check below is true right away and a
            // fresh query starts.
            long timeSaved = mServices.GetLocalSettingLong(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_CACHE_SAVE_TS, 0L);
            // One extra second is added. With a save at 1,000,000 ms and a 60 s lifetime, expiry
            // is 1,000,000 + 60,000 + 1,000 = 1,061,000 ms. A check at 1,030,000 then waits 31,000
            // ms.
            long timeInvalidate = timeSaved + lifetimeSeconds * 1000 + 1000;
            boolean invalidateNow = (timeNow >= timeInvalidate);

            GILogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: " +
                    "\nnow: " + timeNow +
                    "\ncache saved: " + timeSaved +
                    "\ncache lifetime (seconds): " + lifetimeSeconds +
                    "\ninvalidate: " + timeInvalidate +
                    "\ninvalidate now: " + invalidateNow);

            if (invalidateNow) {
                GILogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: SKUs to query before attaching cached SKUs: " + mSKUs.size());
                // Adds every cached SKU to the registered set before clearing products, so the
                // requery covers products known only from the cache.
                RegisterProducts(GetAllProductsSKU());
                GILogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: SKUs to query after attaching cached SKUs: " + mSKUs.size());

                ClearProductsImpl();

                // If the query cannot start now, queryScheduled makes OnReadinessChanged run it
                // later.
                if (!QueryRegisteredProducts()) {
                    queryScheduled = true;
                }

                // Removing the timestamp lets the next cache save in
                // OnQueryRegisteredProductsImplFinished record a new one and start a new lifetime.
                mServices.RemoveLocalSetting(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_CACHE_SAVE_TS);
            } else {
                // Remaining milliseconds until expiry. The wait runs through GIAsync, so this
                // check does not sleep on the calling thread.
                long delay = timeInvalidate - timeNow;
                new GIAsync(() -> waitForCacheInvalidation(delay));
            }
        } else {
            GILogger.w(FILENAME_LOG_TAG + ": CachedProductsCheck: lifetime is eternity, shouldn't be here");
        }
    }

    /**
     * Sleeps for the given milliseconds, then hands the check to GIUIThreadRunnable. If the sleep
     * ends early, the next check finds the cache not yet expired and waits for the rest.
     */
    private void waitForCacheInvalidation(long delay) {
        try {
            GILogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: wait until invalidate time (s): " + (delay * 0.001f));
            Thread.sleep(delay);
        } catch (Exception e) {
            GILogger.w(FILENAME_LOG_TAG + ": CachedProductsCheck: exception during wait period: " + e.getMessage());
        }
        new GIUIThreadRunnable(() -> checkCachedProducts());
    }

    /**
     * Reads a store-specific remote setting such as "gipay_google_cache_lifetime_seconds". Every
     * call here passes 0, so a missing setting means the cache never expires.
     */
    protected int CachedProductsGetLifetimeSeconds(int defaultValue) {
        String storeSettingKey = ("gipay_" + GetName() + "_cache_lifetime_seconds").toLowerCase();
        int result = mServices.GetSettings().GetSettingInt(storeSettingKey, defaultValue);

        GILogger.d(FILENAME_LOG_TAG + ": CachedProductsGetLifetimeSeconds: result: " + result);

        return result;
    }
}
