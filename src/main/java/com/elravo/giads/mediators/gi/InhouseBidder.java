/*
 * Fetches a bid for the inhouse network. It builds a query from user data and the day's win count,
 * filters the server's bid list by package install state and show caps, then picks one bid at
 * random in proportion to its weight. Win counts are kept per calendar day in shared preferences
 * through loadWins, recordWin and saveWins. The chosen bid is also kept in static fields, shared
 * by every instance, so later fetches on the same day can skip the network when wins and server
 * callbacks are off. Results are reported through the BidListener's onBid or onBidFailed.
 */
package com.elravo.giads.mediators.gi;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InhouseBidder {

    private InhouseMediator host;

    public InhouseBidder(InhouseMediator host) {
        this.host = host;
    }

    /**
     * Save number of won impressions
     */
    public synchronized void saveWins(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The count and the day it belongs to are saved together, so loadWins can tell whether
            // the count is stale.
            editor.putInt("gi_wins", wins);
            editor.putInt("gi_wins_day", winsDay);
            // commit writes synchronously; any error is only logged.
            editor.commit();

        } catch (Exception e) {
            GILogger.w("Failed to save wins: "+e.getMessage());
        }
    }

    /**
     * Load number of won impressions
     */
    public synchronized void loadWins(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);

            wins = sp.getInt("gi_wins", 0);
            winsDay = sp.getInt("gi_wins_day", 0);

            int currentDay = getCurrentDay();
            // A stored day other than today discards the count; the reset reaches storage only on
            // the next saveWins.
            if (winsDay!=currentDay) {
                // reset because new day
                wins = 0;
                winsDay = getCurrentDay();
            }
        } catch (Exception e) {
            GILogger.w("Failed to load wins: "+e.getMessage());
        }
    }

    public void recordWin() {
        // The win is counted in memory first and then persisted; a failed save is only logged,
        // which leaves the in-memory count ahead of storage.
        wins++;
        try {saveWins(host.getAds().GetContext());} catch (Exception eq) {GILogger.w("Failed OnWon: "+eq.getMessage());}
    }

    public int getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        // Day key is the year times 1000 plus the day of year (at most 366), so each day maps to
        // its own number; e.g. day 45 gives year*1000 + 45.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private int wins; // number of won impressions
    private int winsDay; // day of win counting

    // bid cache
    private static int cachedPrice;
    /**
     * Static, so the cached bid is shared by every bidder instance; fetchBid treats a cachedPrice
     * of 0 as nothing cached.
     */
    private static int cacheDay;
    private static String cachedRequestId;
    private static String cachedBidId;
    private static String cachedPromo;

    /**
     * One candidate that passed the install and cap filters; promo-only candidates leave the
     * package fields unset.
     */
    private class Bid {
        public String requestId;
        public int price;
        public String packageName;
        public int installed;
        public String promo;
        public int dailyCap;
        public int weight;
    }

    /**
     * Check the package install state: condition 1 matches an installed package, 0 a missing one
     */
    public boolean isPackageInstalled(Context ctx, String packageName, int condition) {
        // getPackageInfo throws when the package is absent, so the catch branch is the
        // not-installed case. Condition 1 passes only for an installed package, 0 only for a
        // missing one, and any other value never passes.
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);

            if (condition==1) return true;

        } catch (Exception e) {
            if (condition==0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fetch bid, reusing the cached one of the same day when wins and server callback are not used
     */
    public void fetchBid(final BidListener listener) {

        String userCountry = host.getAds().GetUser().GetUserCountry();

        loadWins(host.getAds().GetContext());
        // The cached bid is reused only when it exists, is from today, and neither wins nor server
        // callbacks are in use; the listener is then called synchronously, with no network
        // request.
        if (cachedPrice != 0 && getCurrentDay()==cacheDay && !AdsSettings.USE_WINS && !AdsSettings.USE_SERVER_CALLBACK) {
            GILogger.d("GIBidder: not using wins, can use cached");
            listener.onBid(cachedPrice, cachedRequestId, cachedBidId, cachedPromo);
            return;
        }

        // The query sends the win count loaded just above, payer as 1 or 0, and channel as organic
        // or paid.
        String url = AdsSettings.GI_BID_URL +
                "app="+host.getAdName()+"&"+
                "user_id="+host.getAds().GetUser().GetUserID()+"&"+
                "dev_id="+host.getAds().GetUser().GetDeviceID()+"&"+
                "payer="+(host.getAds().GetUser().GetUserIap()? 1:0)+"&"+
                "channel="+(host.getAds().GetUser().GetUserOrganic() ? "organic" : "paid")+"&"+
                "day="+host.getAds().GetUser().GetDaysSinceInstall()+"&"+
                "v="+host.getAds().GetServices().GetSDKVersion()+"&"+
                "country="+userCountry+"&"+
                "wins="+wins;

        GILogger.d("Inhouse bidder cache url: " + url);
        GIHTTPHelper http = new GIHTTPHelper(url);

        http.MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnSuccess(String answer) {
                try {
                    JSONObject root = new JSONObject(answer);
                    String bid_id = "";
                    // The response id is optional and defaults to empty; it is passed on as the
                    // bid id of whichever entry is chosen.
                    if (root.has("id")) bid_id = root.getString("id");
                    JSONArray bids = root.getJSONArray("bids");
                    List<Bid> acceptableBids = new LinkedList<Bid>();
                    int totalShown = 0;
                    for (int bidIdx=0;bidIdx<bids.length();bidIdx++) {
                        JSONObject bid = bids.getJSONObject(bidIdx);
                        // An entry with promo but no package becomes a promo candidate; an entry
                        // with a package, with or without promo, goes through the package branch
                        // below and keeps its promo string.
                        boolean package_exists = true;
                        String bidPromo = "";

                        if (bid.has("promo")) {
                            // promo exists
                            package_exists = false;

                            bidPromo = bid.getString("promo");
                            // ecpm is scaled by 100 and truncated, e.g. 1.257 becomes 125.
                            int a_price = BigDecimal.valueOf(bid.getDouble("ecpm")).movePointRight(2).intValue();
                            int a_weight = bid.getInt("w");
                            int a_dailyCap = bid.getInt("daily");
                            int a_total = bid.getInt("total");

                            if (host!=null) {
                                // here need to check total and daily caps
                                int promoExisting = host.getShowCount(bidPromo);
                                int promoGlobal =  host.getGlobalShows(bidPromo);
                                GILogger.d(bidPromo+" shown "+promoExisting+" times today of "+a_dailyCap + " and global " + promoGlobal + " from " + a_total);

                                // daily cap check or global cap check
                                if (promoExisting>=a_dailyCap || promoGlobal>=a_total) continue;
                            }

                            if (!bid.has("package")) {
                                Bid curBid = new Bid();
                                curBid.requestId = bid.getString("req_id");
                                curBid.weight = a_weight;
                                curBid.price = a_price;
                                curBid.promo = bidPromo;
                                acceptableBids.add(curBid);
                                package_exists = false;
                            } else {
                                package_exists = true;
                            }

                        }

                        if (package_exists) {

                            // GI bid
                            int g_price = BigDecimal.valueOf(bid.getDouble("ecpm")).movePointRight(2).intValue();
                            String g_requestId = bid.getString("req_id");
                            String g_packageName = bid.getString("package");
                            int g_installed = bid.getInt("installed");
                            int g_dailyCap = bid.getInt("daily");
                            int g_weight = bid.getInt("w");

                            if (isPackageInstalled( host.getAds().GetContext(), g_packageName, g_installed)) {
                                if (host!=null) {
                                    // here need to check total and daily caps
                                    int packageExisting = host.getShowCount(g_requestId);
                                    // Show counts for package entries are keyed by request id. The
                                    // count is added before the cap check, so entries already over
                                    // their daily cap still count toward the overall limit.
                                    totalShown+=packageExisting;

                                    GILogger.d(g_requestId+" shown "+packageExisting+" times today of "+g_dailyCap);

                                    // caps check
                                    if (packageExisting >= g_dailyCap) continue;
                                }

                                Bid curBid = new Bid();
                                curBid.requestId = g_requestId;
                                curBid.weight = g_weight;
                                curBid.price = g_price;
                                curBid.packageName = g_packageName;
                                curBid.installed = g_installed;
                                curBid.dailyCap = g_dailyCap;
                                curBid.promo = bidPromo;

                                acceptableBids.add(curBid);
                            }
                        }
                    }

                    // Reaching the overall show limit fails the fetch even if acceptable
                    // candidates remain.
                    if (totalShown>=AdsSettings.GI_TOTAL_MAX_SHOW) {
                        GILogger.d("BidHelper Max show");
                        listener.onBidFailed("No bid found");
                    } else {
                        // calculate weight
                        boolean found = false;
                        if (acceptableBids.size()>0) {
                            int totalWeight = 0;
                            for (Bid a_bid : acceptableBids) totalWeight+=a_bid.weight;
                            if (totalWeight>0) {
                                // Weighted pick: with weights 3 and 1 the roll is 0 to 3; rolls 0
                                // to 2 go negative on the first entry, and roll 3 reaches 0 there
                                // and goes negative on the second, so the odds are 3:1.
                                int randomWeight = (int) (Math.floor(Math.random()*totalWeight));
                                int curWeight = randomWeight;
                                for (Bid a_bid : acceptableBids) {
                                    curWeight = curWeight - a_bid.weight;
                                    if (curWeight<0) {
                                        // The winner replaces the static cache and is stamped with
                                        // today, so fetchBid can reuse it until the day changes.
                                        cachedPrice = a_bid.price;
                                        cacheDay = getCurrentDay();
                                        // add price to cache
                                        cachedRequestId = a_bid.requestId;
                                        cachedBidId = bid_id;
                                        cachedPromo = a_bid.promo;
                                        listener.onBid(a_bid.price, a_bid.requestId, bid_id, a_bid.promo);
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Reached when no candidate survived filtering or when the weights sum to
                        // zero or less.
                        if (!found) {
                            GILogger.d("BidHelper No bid");
                            listener.onBidFailed("No bid found");
                        }

                    }

                } catch (Exception e) {
                    GILogger.d("BidHelper Exception");
                    // Any parsing error, including a missing required key, ends the fetch with the
                    // exception message.
                    listener.onBidFailed(e.getMessage());
                }
            }

            @Override
            public void OnError(String errorMessage) {
                GILogger.d("BidHelper OnError");
                listener.onBidFailed(errorMessage);
            }
        });
    }
}
