/*
 * Robolectric tests that run GIServices end to end against a local GameServer. Each test points
 * both the main and the fallback server at it, then calls startServices to build an activity,
 * register listeners and wait for the settings answer. It then drives the services and checks what
 * arrives: lines the server received, entries sent to DTDAnalytics, listener callbacks or the
 * activities on screen. Tests that need other settings call server.setSettings before
 * startServices. After each test the services are destroyed, the server is stopped and the
 * conversion file property is cleared, so no test sees another's attribution data.
 */
package com.elravo.giservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.elravo.giads.GIAds;
import com.elravo.giads.R;
import com.elravo.giads.banners.AdsBannerDisplayListener;
import com.elravo.giads.banners.AdsBannerDisplayer;
import com.elravo.giads.banners.AdsBannerRequestListener;
import com.elravo.giads.mediators.gi.GIInhouseActivity;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettingsListener;
import com.elravo.giwebview.GIWebView;
import com.elravo.giwebview.GIWebViewListener;
import com.elravo.giwebview.GIWebViewOrientation;
import com.elravo.giwebview.GIWebViewParams;
import com.elravo.giwebview.GIWebViewService;
import com.elravo.gobandroid.host.Screens;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.SenderFilter;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.stats.StatsSender;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * GIServices created as the gigs plugin creates it, talking to the game server stand-in, with the
 * services that gigs starts through it.
 */
@RunWith(RobolectricTestRunner.class)
public class GIServicesTest {
    private GameServer server;
    private GIServices services;
    private ActivityController<Activity> main;
    /**
     * Text of each GIServicesListener callback, such as "campaign spring", for tests to search.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Counted down by whichever settings callback fires, success or failure; one count releases
     * the wait in startServices.
     */
    private final CountDownLatch settingsDone = new CountDownLatch(1);
    /**
     * Written by OnSettingsFailed and read on the test thread after the latch; stays null when
     * settings loaded.
     */
    private volatile String settingsFailure;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test; any settings a test needs must be set on it before
        // startServices.
        server = GameServer.start();
        GIServices.SetServer(server.url());
        // The fallback points at the same server, so a request sent to either lands in
        // server.received().
        GIServices.SetServerFallback(server.url());
    }

    @After
    public void stop() {
        // Null when a test failed before startServices created the services.
        if (services != null) {
            services.OnDestroy();
        }
        server.stop();
        // Only the web view test sets this property; clearing it keeps its conversion file away
        // from later tests.
        System.clearProperty(AppsFlyerLib.CONVERSION_FILE_PROPERTY);
    }

    private void startServices() throws Exception {
        // setup() takes the activity through create, start and resume, so Init gets an activity
        // that is already resumed.
        main = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = main.get();
        services = new GIServices(activity.getApplication(), "test-project");
        // The settings listener goes in before Init so neither settings outcome can be missed.
        services.WithListener(new GISettingsListener() {
            @Override
            public void OnSettingsUpdated() {
                settingsDone.countDown();
            }

            @Override
            public void OnSettingsFailed(String reason) {
                settingsFailure = reason;
                settingsDone.countDown();
            }
        });
        services.Init(activity);
        services.SetListener(new GIServicesListener() {
            @Override public void OnCampaignLoaded(String campaign) { heard.add("campaign " + campaign); }
            @Override public void OnInstallConversionDataLoaded(Map<String, String> conversionData) { heard.add("conversion " + conversionData); }
            @Override public void OnInstallConversionDataFailed(String error) {}
            @Override public void OnAppOpenAttribution(Map<String, String> attribution) { heard.add("attribution " + attribution); }
        });
        // The id given here is what the first test later finds as app_id in the server's lines.
        services.GetStats().ActivateAWSSender(activity, "aws-id", "aws-uri", true);
        services.OnCreate();
        // Both callbacks count the latch down, so this fails only when neither came within 10 s;
        // tests check settingsFailure themselves.
        assertTrue("settings never answered", settingsDone.await(10, TimeUnit.SECONDS));
    }

    private String awaitReceived(Predicate<String> wanted) throws InterruptedException {
        // Up to 100 polls with 50 ms sleeps, about 5 s. Each poll scans the whole received list
        // from the start, so a line matched earlier is found again.
        for (int i = 0; i < 100; i++) {
            for (String line : server.received()) {
                if (wanted.test(line)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        // The message lists everything received, to show what came instead of the wanted line.
        throw new AssertionError("not received; got " + server.received());
    }

    @Test
    public void loadsSettingsAndSendsEventsToTheServer() throws Exception {
        startServices();

        assertTrue(services.IsInited());
        assertEquals("US", services.GetServerCountry());
        // Custom events and their attributes gain a c_ prefix on the way out: shop_open with tab
        // and coins is sent as c_shop_open with c_tab and c_coins.
        services.RecordCustomEvent(new AdsEvent("shop_open").With("tab", "weapons").With("coins", 40));
        services.GetStats().EventLevelUp(3);
        // The c_ and g_ events below are awaited only after OnPause.
        services.OnPause(main.get());

        String custom = awaitReceived(line -> line.contains("c_shop_open"));
        // The string attribute stays quoted and the number does not: "c_tab":"weapons" but
        // "c_coins":40.
        assertTrue(custom, custom.contains("\"c_tab\":\"weapons\"") && custom.contains("\"c_coins\":40") && custom.contains("\"app_id\":\"aws-id\""));
        assertTrue(awaitReceived(line -> line.contains("g_levelup")).contains("\"g_level\":3"));
    }

    @Test
    public void missingConversionAndAttributionDataReachTheListenerAsEmptyMaps() throws Exception {
        startServices();

        // Both null inputs must reach the listener as empty maps, whose toString is {}.
        services.WithConversion(null);
        services.OnAppOpenAttribution(null);

        assertTrue(heard.toString(), heard.containsAll(List.of("conversion {}", "attribution {}")));
    }

    @Test
    public void unreadableSettingsReachOnSettingsFailed() throws Exception {
        // Set before startServices so the first settings request gets a body that is not JSON.
        server.setSettings("not json");

        startServices();

        assertTrue(settingsFailure, settingsFailure != null);
        // A settings failure still counts the latch down, so startServices returns and the
        // services report that they are not inited.
        assertTrue(!services.IsInited());
    }

    @Test
    public void webViewTrafficAndD2DServicesRunThroughGIServices() throws Exception {
        // A conversion file with campaign spring is registered through the AppsFlyer property
        // before startServices, so it is present when the services start.
        File conversion = File.createTempFile("conversion", ".json");
        conversion.deleteOnExit();
        Files.writeString(conversion.toPath(), "{\"campaign\":\"spring\",\"af_status\":\"Non-organic\"}");
        System.setProperty(AppsFlyerLib.CONVERSION_FILE_PROPERTY, conversion.getPath());
        startServices();
        Screens screens = new Screens(main);
        List<String> webView = new ArrayList<>();

        // The listener is set after InitWebview and before Show, so every web view callback is
        // captured.
        GIWebViewService service = (GIWebViewService) services.InitWebview(main.get());
        services.InitTraf("dev-key", "player-1");
        services.InitD2D("app-key", "secret");
        service.SetListener(new GIWebViewListener() {
            @Override public void OnShowed() { webView.add("showed"); }
            @Override public void OnClosed() { webView.add("closed"); }
            @Override public void OnResult(boolean show) { webView.add("result " + show); }
            @Override public void OnEvent(String type, JSONObject data) { webView.add("event " + type); }
        });
        // Show must accept the URL; the GIWebView screen appears only once screens.run processes
        // the start.
        assertTrue(service.Show("https://game.example/news", new GIWebViewParams(true, GIWebViewOrientation.SensorLandscape)));
        screens.run();
        assertTrue(screens.top() instanceof GIWebView);
        // The screen is finished directly, and the queue is run again before the checks.
        screens.top().finish();
        screens.run();
        services.RecordCustomEvent(new AdsEvent("shop_open"));

        // Exactly one entry: closing adds "closed", while showing the page and the later custom
        // event add nothing.
        assertEquals(List.of("closed"), webView);
        assertTrue(heard.toString(), heard.contains("campaign spring"));
        // InitTraf's report reaches the server as a line starting with conversion that carries an
        // afid parameter.
        assertTrue(awaitReceived(line -> line.startsWith("conversion")).contains("afid="));
        // After InitD2D, a custom event with no attributes is sent to DTDAnalytics as c_shop_open
        // with an empty map.
        assertTrue(DTDAnalytics.INSTANCE.getSent().toString(), DTDAnalytics.INSTANCE.getSent().contains("customEvent c_shop_open {}"));
    }

    @Test
    public void aSendersFilterSendsOnlyTheEventsThatOneOfItsRulesMatches() throws Exception {
        startServices();
        services.InitD2D("app-key", "secret");
        StatsSender d2d = services.GetStats().GetSender(Stats.SENDER_D2D);
        // One rule lets c_chest_open through only when its c_kind attribute is gold. Names in the
        // rule carry the c_ prefix that RecordCustomEvent adds.
        d2d.SetFilter(new SenderFilter(d2d, "d2d_filter", new JSONObject(
                "{\"filters\":[{\"event\":\"c_chest_open\",\"constraints\":[{\"attribute\":\"c_kind\",\"value\":\"gold\"}]}]}")));

        // The wood chest fails the rule's constraint and the gold one matches it.
        services.RecordCustomEvent(new AdsEvent("chest_open").With("kind", "wood"));
        services.RecordCustomEvent(new AdsEvent("chest_open").With("kind", "gold"));

        List<String> chests = new ArrayList<>();
        // The sent list is read straight after recording, with no wait.
        for (String line : DTDAnalytics.INSTANCE.getSent()) {
            if (line.contains("c_chest_open")) {
                chests.add(line);
            }
        }
        assertEquals(List.of("customEvent c_chest_open {c_kind=gold}"), chests);
    }

    /** Prepares a rewarded video and waits for the answer: the displayer, or the reason it failed. */
    private Object prepareVideo(GIAds ads) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        // A one-slot array because the anonymous listener may only capture effectively final
        // locals; it ends up holding either a displayer or a reason string.
        Object[] answer = new Object[1];
        ads.PrepareVideo(new AdsRequestListener() {
            @Override public void OnRequestCompleted(AdsDisplayer displayer) { answer[0] = displayer; answered.countDown(); }
            @Override public void OnRequestFailed(String reason) { answer[0] = reason; answered.countDown(); }
        });
        // The await result is ignored: after a 30 s timeout this returns null, which the callers'
        // instanceof check then rejects.
        answered.await(30, TimeUnit.SECONDS);
        return answer[0];
    }

    @Test
    public void adsWinARewardedVideoByAuctionAndShowItInTheInHouseScreen() throws Exception {
        startServices();
        Screens screens = new Screens(main);
        GIAds ads = (GIAds) services.InitAds(main.get());
        List<String> shown = new ArrayList<>();

        Object prepared = prepareVideo(ads);
        assertTrue(String.valueOf(prepared), prepared instanceof AdsDisplayer);
        AdsDisplayer displayer = (AdsDisplayer) prepared;
        // The GI network wins the auction here.
        assertEquals("GI", displayer.GetBidder().GetNetwork());
        // The auction also reports a line starting with external that names provider unity.
        assertTrue(awaitReceived(line -> line.startsWith("external")).contains("provider=unity"));
        ads.ShowVideo("menu", main.get(), displayer, new AdsDisplayListener() {
            @Override public void OnVideoStarted() { shown.add("started"); }
            @Override public void OnVideoFinished() { shown.add("finished"); }
            @Override public void OnVideoCancelled() { shown.add("cancelled"); }
            @Override public void OnVideoFailed(String reason) { shown.add("failed " + reason); }
        }, List.of("GI"));
        screens.run();
        GIInhouseActivity screen = (GIInhouseActivity) screens.top();
        // Registers the video URL from the screen's intent with a 1000 ms duration and no
        // preparation delay, so the shadow media player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.getIntent().getStringExtra("gi_video_url")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SurfaceView surface = screen.findViewById(R.id.SurfaceView);
        // Calls surfaceCreated by hand on every callback the screen registered on its surface
        // holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Two seconds is longer than the 1000 ms video, so playback reaches its end before Close
        // is pressed.
        screens.passTime(Duration.ofSeconds(2));
        screen.findViewById(R.id.ButtonClose).performClick();
        // The screen's result is passed back to the services with GI_REQUEST_CODE, as the host
        // activity's onActivityResult would pass it.
        services.OnActivityResult(AdsSettings.GI_REQUEST_CODE, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        screens.run();

        // A full play reports started and then finished, with no cancel.
        assertEquals(List.of("started", "finished"), shown);
        services.OnPause(main.get());
        String finish = awaitReceived(line -> line.contains("a_video_finish"));
        assertTrue(finish, finish.contains("\"a_network\":\"GI\"") && finish.contains("\"a_finished\":\"true\""));
        // Waits for the a_gi_result line whose a_value is 1, then checks its a_error and a_stat
        // fields.
        String won = awaitReceived(line -> line.contains("a_gi_result") && line.contains("\"a_value\":1"));
        assertTrue(won, won.contains("\"a_error\":1") && won.contains("\"a_stat\":1"));
    }

    /** A banner that records its shows and hides. */
    private static AdsBannerDisplayer banner(String name, List<String> record) {
        // Only shows and hides are recorded; loading does nothing and every size and visibility is
        // 0.
        return new AdsBannerDisplayer() {
            @Override public void LoadBanner(String gameSlot, AdsBannerRequestListener listener) {}
            @Override public void ShowBanner(ViewGroup container, AdsBannerDisplayListener listener) { record.add("show " + name); }
            @Override public void HideBanner() { record.add("hide " + name); }
            @Override public void SetBannerVisibility(int visibility) {}
            @Override public int GetVisibility() { return 0; }
            @Override public int GetWidth(Activity activity) { return 0; }
            @Override public int GetHeight(Activity activity) { return 0; }
        };
    }

    @Test
    public void aBannerHiddenAndAnotherShownBeforeTheUiThreadRunsAreEachHandledInTurn() throws Exception {
        startServices();
        // Both banners only record calls, so the list shows exactly the order in which GIAds
        // reached them.
        GIAds ads = (GIAds) services.InitAds(main.get());
        List<String> banners = new ArrayList<>();
        AdsBannerDisplayer first = banner("first", banners);
        AdsBannerDisplayer second = banner("second", banners);

        // The three calls come from a thread other than the main one and all return before the
        // main looper runs anything.
        Thread game = new Thread(() -> {
            ads.ShowBanner(first, null);
            ads.HideBanner(first);
            ads.ShowBanner(second, null);
        });
        game.start();
        game.join();
        // Draining the main looper runs the queued work; the record must keep the calls' order.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("show first", "hide first", "show second"), banners);
    }

    @Test
    public void theInHouseScreensAppButtonOpensTheStoreBeforeAnyPageHasLoaded() throws Exception {
        // These settings give the GI entry an app and set amazon_autodetect to 1.
        server.setSettings("{\"v\":1,\"countrycode\":\"US\",\"amazon_autodetect\":1,\"i\":[{\"id\":\"GI\",\"app\":\"standin-gi\"}]}");
        startServices();
        Screens screens = new Screens(main);
        GIAds ads = (GIAds) services.InitAds(main.get());
        String store = "com.amazon.mobile.shopping.web://amazon.com/stores/page/STORE_PAGE_ID";
        // An exported activity resolving ACTION_VIEW on the store URI, so the package manager
        // reports an app that can open it.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Page";
        storeApp.activityInfo.exported = true;
        shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), storeApp);

        AdsDisplayer displayer = (AdsDisplayer) prepareVideo(ads);
        // The listener is silent; this test checks only the app button.
        ads.ShowVideo("menu", main.get(), displayer, new AdsDisplayListener() {
            @Override public void OnVideoStarted() {}
            @Override public void OnVideoFinished() {}
            @Override public void OnVideoCancelled() {}
            @Override public void OnVideoFailed(String reason) {}
        }, List.of("GI"));
        screens.run();
        GIInhouseActivity screen = (GIInhouseActivity) screens.top();
        View app = screen.findViewById(R.id.ButtonApp);
        // The app button is visible as soon as the screen opens, before any page has loaded.
        assertEquals(View.VISIBLE, app.getVisibility());
        app.performClick();

        // Clicking starts an activity whose data is exactly the store URI.
        assertEquals(store, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aVideoAskedForWhileLoadingIsOffWaitsAndFailsWithTheSettings() throws Exception {
        server.setSettings("not json");
        startServices();
        GIAds ads = (GIAds) services.InitAds(main.get());
        // Loading is turned off after settings have already failed, so the request below must
        // wait.
        services.SetLoadingEnabled(false);
        CountDownLatch answered = new CountDownLatch(1);
        List<String> answers = new ArrayList<>();
        ads.PrepareVideo(new AdsRequestListener() {
            @Override public void OnRequestCompleted(AdsDisplayer displayer) { answers.add("completed"); answered.countDown(); }
            @Override public void OnRequestFailed(String reason) { answers.add(reason); answered.countDown(); }
        });
        // Checked right after the call: no answer comes while loading is off.
        assertTrue(answers.isEmpty());

        services.SetLoadingEnabled(true);

        // Re-enabling loading releases the waiting request, which fails with the settings error.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertTrue(answers.toString(), answers.get(0).startsWith("Failed to load settings: "));
    }

    @Test
    public void theWinnerSetForTestsOutbidsTheInHouseOfferAndItsSdkShowsTheVideo() throws Exception {
        startServices();
        GIAds ads = (GIAds) services.InitAds(main.get());
        // SetWinner makes the UNITY network win the auction over the in-house offer.
        ads.SetWinner("UNITY");
        List<String> shown = new ArrayList<>();

        AdsDisplayer displayer = (AdsDisplayer) prepareVideo(ads);
        assertEquals("UNITY", displayer.GetBidder().GetNetwork());
        ads.ShowVideo("shop", main.get(), displayer, new AdsDisplayListener() {
            @Override public void OnVideoStarted() { shown.add("started"); }
            @Override public void OnVideoFinished() { shown.add("finished"); }
            @Override public void OnVideoCancelled() { shown.add("cancelled"); }
            @Override public void OnVideoFailed(String reason) { shown.add("failed " + reason); }
        }, List.of("UNITY"));
        new Screens(main).run();

        assertEquals(List.of("started", "finished"), shown);
        services.OnPause(main.get());
        // The finish event names UNITY as its network.
        assertTrue(awaitReceived(line -> line.contains("a_video_finish")).contains("\"a_network\":\"UNITY\""));
    }
}
