package com.elravo.giservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elravo.giservices.settings.GISettingsListener;
import com.elravo.giservices.stats.AdsEvent;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * GIServices created as the gigs plugin creates it, talking to the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GIServicesTest {
    private GameServer server;
    private GIServices services;
    private final CountDownLatch settingsDone = new CountDownLatch(1);
    private volatile String settingsFailure;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
        GIServices.SetServer(server.url());
        GIServices.SetServerFallback(server.url());
    }

    @After
    public void stop() {
        if (services != null) {
            services.OnDestroy();
        }
        server.stop();
    }

    private void startServices() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        services = new GIServices(activity.getApplication(), "test-project");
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
            @Override public void OnCampaignLoaded(String campaign) {}
            @Override public void OnInstallConversionDataLoaded(Map<String, String> conversionData) {}
            @Override public void OnInstallConversionDataFailed(String error) {}
            @Override public void OnAppOpenAttribution(Map<String, String> attribution) {}
        });
        services.GetStats().ActivateAWSSender(activity, "aws-id", "aws-uri", true);
        services.OnCreate();
        assertTrue("settings never answered", settingsDone.await(10, TimeUnit.SECONDS));
    }

    private String awaitReceived(Predicate<String> wanted) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String line : server.received()) {
                if (wanted.test(line)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not received; got " + server.received());
    }

    @Test
    public void loadsSettingsAndSendsEventsToTheServer() throws Exception {
        startServices();

        assertTrue(services.IsInited());
        assertEquals("US", services.GetServerCountry());
        services.RecordCustomEvent(new AdsEvent("shop_open").With("tab", "weapons").With("coins", 40));
        services.GetStats().EventLevelUp(3);

        String custom = awaitReceived(line -> line.contains("c_shop_open"));
        assertTrue(custom, custom.contains("\"c_tab\":\"weapons\"") && custom.contains("\"c_coins\":40"));
        assertTrue(awaitReceived(line -> line.contains("g_levelup")).contains("\"g_level\":3"));
    }

    @Test
    public void unreadableSettingsReachOnSettingsFailed() throws Exception {
        server.setSettings("not json");

        startServices();

        assertTrue(settingsFailure, settingsFailure != null);
        assertTrue(!services.IsInited());
    }
}
