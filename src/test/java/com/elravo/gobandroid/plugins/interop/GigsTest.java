/*
 * Runs the gigs endpoints end to end. Each test starts a local GameServer, points GIServices at
 * its URL and installs bridge handlers that record async answers and calls made toward C#.
 * startGame builds the main activity and waits until ads report their init. Tests then send bridge
 * requests and use await to poll, in real time, either the server's received lines or the resolved
 * list. stop closes the screens and the server.
 */
package com.elravo.gobandroid.plugins.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.utils.GIUtils;
import com.elravo.giwebview.GIWebView;
import com.elravo.gobandroid.GunsOfBoomActivity;
import com.elravo.gobandroid.host.Screens;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.google.android.ads.mediationtestsuite.MediationTestSuiteActivity;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The gigs endpoints as C# calls them, on the GI services that the main activity starts against
 * the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GigsTest {
    private GameServer server;
    private ActivityController<GunsOfBoomActivity> main;
    private Screens screens;
    /**
     * Copy-on-write lists let await iterate over a snapshot while handlers keep adding entries.
     */
    private final List<String> resolved = new CopyOnWriteArrayList<>();
    private final List<String> toCSharp = new CopyOnWriteArrayList<>();

    @Before
    public void startServerAndGame() throws Exception {
        server = GameServer.start();
        // Primary and fallback both name the same server, so requests reach it whichever address
        // is used.
        GIServices.SetServer(server.url());
        GIServices.SetServerFallback(server.url());
        Bridge.setResolveRequestHandler((requestId, result) -> resolved.add(requestId + " " + result));
        Bridge.setRequestSyncHandler((endpoint, input) -> {
            toCSharp.add(endpoint + " " + input);
            // Every call toward C# is answered as a success so that the Java side carries on.
            return InteropResult.Ok("{\"isOk\":1}");
        });
    }

    /**
     * A null settings string keeps the server's default settings; any other string replaces them
     * before the activity is built.
     */
    private void startGame(String settings) throws Exception {
        if (settings != null) {
            server.setSettings(settings);
        }
        main = Robolectric.buildActivity(GunsOfBoomActivity.class).setup();
        screens = new Screens(main);
        // Ads are ready once GIAds sends a_init for the server's networks (not for none).
        String noNetworks = GIUtils.GetMD5Hash("");
        await(server::received, line -> line.startsWith("stats") && line.contains("a_init") && !line.contains(noNetworks));
    }

    @After
    public void stop() {
        screens.close();
        server.stop();
    }

    /**
     * Waits in real time, with the main thread running and the AWS sender's recorded events
     * submitted as a pause submits them, for a line that the source holds.
     */
    private String await(java.util.function.Supplier<List<String>> source, Predicate<String> wanted) throws InterruptedException {
        // At most 200 rounds of a 50 ms sleep, about 10 seconds, before the test fails and lists
        // what did arrive.
        for (int i = 0; i < 200; i++) {
            for (String line : source.get()) {
                if (wanted.test(line)) {
                    return line;
                }
            }
            Thread.sleep(50);
            // Each round runs pending screen work and flushes the AWS sender, because recorded
            // stats reach the server only once submitted.
            screens.run();
            GIServices.GetInstance().GetStats().GetSender(Stats.SENDER_AWS).Flush();
        }
        throw new AssertionError("not there; got " + source.get());
    }

    @Test
    public void analyticsOfEachKindReachTheServerAndANamelessEventIsRefused() throws Exception {
        startGame(null);

        // A custom event without a name is refused at once with 1001; the other calls are accepted
        // and checked later on the server.
        InteropResult nameless = Bridge.requestSync("gigs/logcustomevent", "{\"metrics\":[]}");
        Bridge.requestSync("gigs/setuser", "{\"userId\":\"player-42\",\"country\":\"DE\",\"organic\":false,\"paying\":true,\"daysSinceInstal\":3}");
        Bridge.requestSync("gigs/logcustomevent", "{\"name\":\"shop_open\",\"attributes\":[{\"name\":\"tab\",\"value\":\"weapons\"}]}");
        Bridge.requestSync("gigs/logtutorialstep", "{\"value\":\"aim\"}");
        Bridge.requestSync("gigs/logassetsdownloadfinish", "{\"assetType\":1,\"size\":10,\"timeSpent\":2,\"assetStatus\":1,\"connectionType\":1}");

        assertEquals(1001, nameless.errCode);
        // On the server, custom names and attributes gain a c_ prefix and game events a g_ prefix.
        // assetType 1 and connectionType 1 arrive as ondemand and cellular, and setuser shows up
        // as user_id on the advid request.
        assertTrue(await(server::received, line -> line.contains("c_shop_open")).contains("\"c_tab\":\"weapons\""));
        assertTrue(await(server::received, line -> line.contains("g_tutorial_step")).contains("\"g_step\":\"aim\""));
        String assets = await(server::received, line -> line.contains("g_assets_download_finish"));
        assertTrue(assets, assets.contains("\"g_type\":\"ondemand\"") && assets.contains("\"g_connection\":\"cellular\""));
        assertTrue(await(server::received, line -> line.startsWith("advid")).contains("user_id=player-42"));
    }

    @Test
    public void aPurchaseReachesThePurchaseWorkOfTheSenders() throws Exception {
        startGame(null);

        // originalJson is itself a JSON string, so it is escaped once for Java and once for the
        // outer JSON.
        Bridge.requestSync("gigs/logpurchase", "{\"originalJson\":\"{\\\"orderId\\\":\\\"GPA.7\\\",\\\"productId\\\":\\\"gems_5\\\"}\","
                + "\"signature\":\"sig\",\"price\":\"1.99\",\"currency\":\"EUR\",\"sku\":\"gems_5\",\"amount\":1,\"validated\":false,\"name\":\"5 gems\",\"sandbox\":true}");

        // Both libraries keep a list of what they sent, so the purchase is checked there rather
        // than on the server.
        assertTrue(AppsFlyerLib.getInstance().getSent().contains("validateAndLogInAppPurchase 1.99 EUR"));
        assertTrue(DTDAnalytics.INSTANCE.getSent().toString(), DTDAnalytics.INSTANCE.getSent().stream()
                .anyMatch(line -> line.startsWith("realCurrencyPayment GPA.7 gems_5 1.99") && line.endsWith(" EUR")));
    }

    @Test
    public void aRewardedVideoIsShownOnlyAfterItsPrepareAndTheForcedWinnerShowsIt() throws Exception {
        startGame(null);

        // Show before any prepare: the bridge still resolves Ok, but the payload carries isOk 0,
        // code 1000 and "No video available".
        Bridge.requestAsync(1, "gigs/showrewardedvideo", "{\"slot\":\"shop\"}");
        // forcewinner is set before preparing, so it fixes the auction whose video request 3
        // shows, and the finish event is expected to name UNITY.
        Bridge.requestSync("gigs/forcewinner", "{\"value\":3}");
        Bridge.requestAsync(2, "gigs/preparerewardedvideo", null);
        // The show is sent only after the prepare's answer is in resolved, which keeps the order
        // the list assertion expects.
        await(() -> resolved, line -> line.startsWith("2 "));
        Bridge.requestAsync(3, "gigs/showrewardedvideo", "{\"slot\":\"shop\"}");
        await(() -> resolved, line -> line.startsWith("3 "));

        assertEquals(List.of("1 Ok({\"isOk\":0,\"errCode\":1000,\"errDesc\":\"No video available\"})",
                "2 Ok({\"isOk\":1,\"ok\":{}})", "3 Ok({\"isOk\":1,\"ok\":{}})"), resolved);
        assertTrue(await(server::received, line -> line.contains("a_video_finish")).contains("\"a_network\":\"UNITY\""));
    }

    @Test
    public void theAudienceNetworkBidsAndForcedToWinShowsItsVideoToTheEnd() throws Exception {
        // Settings with one FB entry and a bidder URL on the same server, so the bid request
        // appears in server.received carrying the entry's app and key.
        startGame("{\"v\":1,\"countrycode\":\"US\",\"BIDDER_URL\":\"" + server.url() + "placementbid.ortb\","
                + "\"i\":[{\"id\":\"FB\",\"app\":\"fb-app\",\"key\":\"fb-rewarded\"}]}");

        Bridge.requestSync("gigs/forcewinner", "{\"value\":0}");
        Bridge.requestAsync(1, "gigs/preparerewardedvideo", null);
        await(() -> resolved, line -> line.startsWith("1 "));
        Bridge.requestAsync(2, "gigs/showrewardedvideo", "{\"slot\":\"bonus\"}");
        await(() -> resolved, line -> line.startsWith("2 "));

        assertEquals(List.of("1 Ok({\"isOk\":1,\"ok\":{}})", "2 Ok({\"isOk\":1,\"ok\":{}})"), resolved);
        String bid = await(server::received, line -> line.startsWith("placementbid.ortb"));
        assertTrue(bid, bid.contains("tagid=fb-rewarded") && bid.contains("publisher=fb-app"));
        assertTrue(await(server::received, line -> line.contains("a_auction_complete")).contains("\"a_winner\":\"FB\""));
        String finish = await(server::received, line -> line.contains("a_video_finish"));
        assertTrue(finish, finish.contains("\"a_network\":\"FB\"") && finish.contains("\"a_finished\":\"true\""));
        // A win notice for the winning bid must also reach the server; await fails the test if it
        // never arrives.
        await(server::received, line -> line.startsWith("fb_win"));
    }

    /**
     * Settings with admob_only set and one ADMOB entry naming a rewarded unit and an interstitial
     * unit.
     */
    private static final String ADMOB_ONLY = "{\"v\":1,\"countrycode\":\"US\",\"admob_only\":1,"
            + "\"i\":[{\"id\":\"ADMOB\",\"app\":\"admob-app\",\"key\":\"rewarded-unit\",\"interstitial\":\"interstitial-unit\"}]}";

    @Test
    public void anAdmobRewardedVideoRecordsItsPaidImpressionOnce() throws Exception {
        startGame(ADMOB_ONLY);

        Bridge.requestAsync(1, "gigs/preparerewardedvideo", null);
        await(() -> resolved, line -> line.startsWith("1 "));
        Bridge.requestAsync(2, "gigs/showrewardedvideo", "{\"slot\":\"shop\"}");
        await(() -> resolved, line -> line.startsWith("2 "));

        assertEquals(List.of("1 Ok({\"isOk\":1,\"ok\":{}})", "2 Ok({\"isOk\":1,\"ok\":{}})"), resolved);
        // Exactly one ad_impression event for the rewarded unit, so the paid impression is not
        // recorded twice.
        assertEquals(1, DTDAnalytics.INSTANCE.getSent().stream()
                .filter(line -> line.startsWith("customEvent ad_impression ") && line.contains("adunitid=rewarded-unit")).count());
    }

    @Test
    public void anAdmobInterstitialIsPreparedAndPresented() throws Exception {
        startGame(ADMOB_ONLY);

        Bridge.requestAsync(1, "gigs/prepareinterstitial", null);
        await(() -> resolved, line -> line.startsWith("1 "));
        Bridge.requestAsync(2, "gigs/presentinterstitial", "{\"value\":\"menu\"}");
        await(() -> resolved, line -> line.startsWith("2 "));

        assertEquals(List.of("1 Ok({\"isOk\":1,\"ok\":{}})", "2 Ok({\"isOk\":1,\"ok\":{}})"), resolved);
        assertTrue(await(server::received, line -> line.contains("ad_impression")).contains("interstitial-unit"));
    }

    @Test
    public void theWebViewResolvesWhenClosedAndDeepLinksAndTheTestSuiteReachTheirPlaces() throws Exception {
        startGame(null);

        // The web view's request resolves only when its screen closes, as Ok(null).
        Bridge.requestAsync(1, "gigs/showwebview", "{\"url\":\"https://game.example/news\"}");
        screens.run();
        assertTrue(screens.top() instanceof GIWebView);
        screens.top().finish();
        screens.run();
        // A VIEW intent delivered to the running activity is passed to C# as
        // gigs/handledeeplinkurl, with slashes escaped as JSON escapes them.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/offer/7")));
        // The test suite launch is synchronous and leaves its activity on top once the queue runs.
        Bridge.requestSync("gigs/launchmediationtestsuite", null);
        screens.run();

        assertEquals(List.of("1 Ok(null)"), resolved);
        assertTrue(toCSharp.toString(), toCSharp.contains("gigs/handledeeplinkurl {\"value\":\"https:\\/\\/game.example\\/offer\\/7\"}"));
        assertTrue(screens.top() instanceof MediationTestSuiteActivity);
    }
}
