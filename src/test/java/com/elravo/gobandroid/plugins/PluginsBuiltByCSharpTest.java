/*
 * Builds each plugin object directly, as C# does, against a main activity launched from a
 * dynamic-link VIEW intent, and hands it a Completor that collects result values and error
 * messages. Some plugins answer at once, while others post to the main looper, so those tests idle
 * it before reading the Completor. Process-wide state a test touches, namely the conversion file
 * property and the default uncaught exception handler, is restored after use.
 */
package com.elravo.gobandroid.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.elravo.gobandroid.GunsOfBoomActivity;
import com.elravo.gobandroid.plugins.appsflyer.AppsflyerListener;
import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.TaskError;
import com.elravo.gobandroid.plugins.common.TaskResult;
import com.elravo.gobandroid.plugins.interop.CSharpSide;
import com.elravo.plugins.youtube.External;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The plugins that C# builds itself, built and called as C# does.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsBuiltByCSharpTest {
    /**
     * Kept as a controller so the teardown can drive the activity through pause, stop and destroy.
     */
    private ActivityController<GunsOfBoomActivity> main;
    private Activity activity;
    private final Completor completor = new Completor();

    /**
     * Records each result's value, keeps the last whole TaskResult, and stores each error's
     * message in arrival order. JUnit builds a new test instance per test, so every test starts
     * with empty lists.
     */
    static final class Completor implements ITaskCompletor {
        final List<Object> results = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        TaskResult lastResult;

        @Override
        public void completeWithResult(TaskResult result) {
            results.add(result.value);
            lastResult = result;
        }

        @Override
        public void completeWithError(TaskError error) {
            errors.add(error.message);
        }
    }

    @Before
    public void startMainActivity() {
        CSharpSide.answerOk();
        // The launch URL's link parameter is the target that the firebase test expects the
        // listener to receive.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.page.link/?link=https://game.example/offer/7"));
        main = Robolectric.buildActivity(GunsOfBoomActivity.class, launch).setup();
        activity = main.get();
    }

    @After
    public void dropConversionFile() {
        // Takes the activity down through its lifecycle, then drops the conversion file property
        // so AppsFlyer in a later test reads none.
        main.pause().stop().destroy();
        System.clearProperty(AppsFlyerLib.CONVERSION_FILE_PROPERTY);
    }

    /**
     * Runs whatever is already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appsflyerStartsTrackingReportsConversionAndTracksEvents() throws Exception {
        // The AppsFlyer library reads the conversion file through the property, and its JSON
        // becomes the conversion data the listener hears.
        File conversion = File.createTempFile("conversion", ".json");
        conversion.deleteOnExit();
        Files.writeString(conversion.toPath(), "{\"campaign\":\"spring\"}");
        System.setProperty(AppsFlyerLib.CONVERSION_FILE_PROPERTY, conversion.getPath());
        List<String> heard = new ArrayList<>();
        AppsflyerListener listener = new AppsflyerListener() {
            @Override public void OnConversionDataSuccess(String data) { heard.add("conversion " + data); }
            @Override public void OnConversionDataFail(String error) { heard.add("fail " + error); }
            @Override public void OnAppOpenAttribution(String data) { heard.add("open " + data); }
            @Override public void OnAttributionFailure(String error) { heard.add("failure " + error); }
        };
        com.elravo.gobandroid.plugins.appsflyer.Plugin plugin = new com.elravo.gobandroid.plugins.appsflyer.Plugin(activity);

        // Init and trackRichEvent each complete once, giving the two results, and SendDeepLinkData
        // reports the launch intent's link to the listener as an open attribution.
        plugin.Init("app", "dev-key", "123", false, completor, listener);
        HashMap<Object, Object> params = new HashMap<>();
        params.put("level", 7);
        plugin.trackRichEvent("level_achieved", params, completor);
        com.elravo.gobandroid.plugins.appsflyer.Plugin.SendDeepLinkData(activity);

        assertEquals(2, completor.results.size());
        // substring(11) strips the eleven characters of "conversion " before the JSON is parsed.
        assertEquals("spring", new JSONObject(heard.get(0).substring(11)).getString("campaign"));
        assertTrue(heard.get(1), heard.get(1).startsWith("open ") && heard.get(1).contains("game.example"));
        List<String> sent = AppsFlyerLib.getInstance().getSent();
        // The library records its calls as text: startTracking with the dev key, and the event
        // name with its parameters as JSON.
        assertTrue(sent.toString(), sent.contains("startTracking dev-key") && sent.contains("trackEvent level_achieved {\"level\":7}"));
    }

    @Test
    public void firebaseHandsTheLaunchDynamicLinkToTheListener() {
        AtomicReference<String> link = new AtomicReference<>();

        // Setup passes the link parameter of the launch intent to the listener, and idle lets the
        // posted callback run.
        new com.elravo.gobandroid.plugins.firebase.Plugin(activity).Setup(link::set, completor);
        idle();

        assertEquals("https://game.example/offer/7", link.get());
        assertEquals(1, completor.results.size());
    }

    @Test
    public void crashlyticsRecordsWhatItIsGivenAndItsForcedCrashThrows() throws Exception {
        com.elravo.gobandroid.plugins.firebase.crashlytics.Plugin plugin = new com.elravo.gobandroid.plugins.firebase.crashlytics.Plugin();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The forced crash reaches the default uncaught handler rather than this call, so the
        // handler is replaced to capture it and is restored in finally even if a call throws.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            plugin.SetKeyValue("build", "1.0", completor);
            plugin.SetKeyValue("build", null, completor);
            plugin.Log("entered the shop", completor);
            plugin.Crash(completor);
            // Polls up to 100 times at 20 ms, about two seconds, for the crash to arrive.
            for (int i = 0; i < 100 && crash.get() == null; i++) {
                Thread.sleep(20);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        List<String> sent = FirebaseCrashlytics.getInstance().getSent();
        // Only the last two records are checked; the null value for build adds no record, so the
        // key set and the log line come last.
        assertEquals(List.of("setCustomKey build=1.0", "log entered the shop"), sent.subList(sent.size() - 2, sent.size()));
        assertEquals("Forced runtime exception", crash.get().getMessage());
        // All four calls complete with a result, including the null value and the crash.
        assertEquals(4, completor.results.size());
    }

    @Test
    public void playcoreTokenCarriesTheNonceAndAShortNonceFails() throws Exception {
        com.elravo.gobandroid.plugins.playcore.Plugin plugin = new com.elravo.gobandroid.plugins.playcore.Plugin(activity);

        // The long nonce yields a token whose URL-safe Base64 decodes to JSON holding that nonce
        // under requestDetails, while the short nonce fails with NONCE_TOO_SHORT.
        plugin.GetToken("bm9uY2UtZm9yLXRoZS1pbnRlZ3JpdHktY2hlY2s", completor);
        plugin.GetToken("c2hvcnQ", completor);
        idle();

        String token = (String) completor.results.get(0);
        String details = new String(android.util.Base64.decode(token, android.util.Base64.URL_SAFE), "UTF-8");
        assertEquals("bm9uY2UtZm9yLXRoZS1pbnRlZ3JpdHktY2hlY2s", new JSONObject(details).getJSONObject("requestDetails").getString("nonce"));
        assertTrue(completor.errors.get(0), completor.errors.get(0).contains("NONCE_TOO_SHORT"));
    }

    @Test
    public void uaiAnswersTheStoredIdAndGivesUpAfterAMinute() {
        com.elravo.gobandroid.plugins.uai.Plugin plugin = new com.elravo.gobandroid.plugins.uai.Plugin(activity);
        // commit writes synchronously, so the stored id is present before getUserId reads it.
        activity.getSharedPreferences("uai", Context.MODE_PRIVATE).edit().putString("uai", "uai-7f3a").commit();

        plugin.getUserId("uai", completor);
        plugin.getUserId("missing", completor);
        // After 59 seconds only the stored id has been answered and the missing key has not yet
        // failed; two more seconds pass the one-minute limit, and its error arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(List.of("uai-7f3a"), completor.results);
        assertTrue(completor.errors.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(List.of("Fail get uai"), completor.errors);
    }

    @Test
    public void youtubeOpensTheStandalonePlayer() {
        // The player is started as an activity whose intent carries the video id and the autoplay
        // flag, and exactly one activity is started.
        External.standalonePlayerVideo("key", "video-123", true);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("video-123", started.getStringExtra("video_id"));
        assertTrue(started.getBooleanExtra("autoplay", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
