/*
 * Drives the gps, helpshift and vk plugins against a real main activity under Robolectric and
 * reads every outcome from one Completor. Screens wraps the activity controller. Each
 * screens.run() lets started screens and posted work finish, so a call that needs an earlier
 * call's result comes after a run. System properties choose the gps account and the vk data file.
 * They are JVM-wide, so the @After step clears them and closes the screens.
 */
package com.elravo.gobandroid.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elravo.gobandroid.GunsOfBoomActivity;
import com.elravo.gobandroid.host.Screens;
import com.elravo.gobandroid.plugins.common.ProxyActivity;
import com.elravo.gobandroid.plugins.PluginsBuiltByCSharpTest.Completor;
import com.elravo.gobandroid.plugins.gps.PlayerInfo;
import com.elravo.gobandroid.plugins.helpshift.IEventListener;
import com.elravo.gobandroid.plugins.vk.SocialFriend;
import com.elravo.gobandroid.plugins.vk.VKToken;
import com.helpshift.Core;
import com.helpshift.support.FaqActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * gps, helpshift and vk, built by C# on the main activity of an application that installed
 * Helpshift and VK when it was created; their screens run as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInAndSupportPluginsTest {
    private Activity activity;
    private Screens screens;
    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty
     * Completor; results, errors and lastResult follow the order in which calls completed.
     */
    private final Completor completor = new Completor();

    @Before
    public void startMainActivity() {
        screens = new Screens(Robolectric.buildActivity(GunsOfBoomActivity.class).setup());
        activity = screens.main();
    }

    @After
    public void dropAccounts() {
        screens.close();
        System.clearProperty("gps.account");
        System.clearProperty("vk.data");
    }

    @Test
    public void gpsSignsInServesThePlayerAndAchievementsAndSignsOut() {
        // With this property set, sign-in succeeds; the next test leaves it unset and gets
        // SIGN_IN_CANCELLED.
        System.setProperty("gps.account", "kira@example.invalid");
        com.elravo.gobandroid.plugins.gps.Plugin gps = new com.elravo.gobandroid.plugins.gps.Plugin(activity);

        gps.signIn(completor);
        screens.run();
        gps.getCurrentPlayer(completor);
        screens.run();
        gps.getServerAuthCode(completor);
        gps.unlockAchievement("first_win", completor);
        gps.showAchievements(completor);
        screens.run();
        assertTrue(screens.top().toString(), screens.top().getClass().getSimpleName().equals("AchievementsActivity"));
        // Closing the achievement screen and running the queue returns control to the main
        // activity before signing out.
        screens.top().finish();
        screens.run();
        gps.signOut(completor);
        screens.run();
        gps.getServerAuthCode(completor);
        gps.silentSignIn(completor);
        screens.run();

        // The six results follow call order: signIn, getCurrentPlayer, getServerAuthCode,
        // unlockAchievement, showAchievements and signOut, so index 1 is the player and index 2
        // the auth code. The two calls after signOut are the two SIGN_IN_REQUIRED errors.
        assertEquals("kira", ((PlayerInfo) completor.results.get(1)).name);
        assertTrue(((String) completor.results.get(2)).startsWith("4/"));
        assertEquals(6, completor.results.size());
        assertEquals(List.of("SIGN_IN_REQUIRED", "SIGN_IN_REQUIRED"), completor.errors);
    }

    @Test
    public void gpsWithoutSignInOrAccountAnswersItsErrors() {
        com.elravo.gobandroid.plugins.gps.Plugin gps = new com.elravo.gobandroid.plugins.gps.Plugin(activity);

        // getCurrentPlayer before any sign-in fails with SIGN_IN_REQUIRED, and signIn with no
        // gps.account fails with SIGN_IN_CANCELLED; getUserCanceledSignIn is then expected to
        // answer true.
        gps.getCurrentPlayer(completor);
        gps.signIn(completor);
        screens.run();
        gps.getUserCanceledSignIn(completor);

        assertEquals(List.of("SIGN_IN_REQUIRED", "SIGN_IN_CANCELLED"), completor.errors);
        assertTrue(((com.elravo.gobandroid.plugins.common.BoolTaskResult) completor.lastResult).value);
    }

    @Test
    public void helpshiftInstalledAtStartShowsFaqsAndForwardsTheSession() {
        List<String> events = new ArrayList<>();
        // A dynamic proxy implements the listener: every method called on it appends its name to
        // events, so the assertion sees which session callbacks fired and in what order.
        IEventListener listener = (IEventListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IEventListener.class}, (proxy, method, args) -> events.add(method.getName()));
        com.elravo.gobandroid.plugins.helpshift.Plugin helpshift = new com.elravo.gobandroid.plugins.helpshift.Plugin(activity);

        helpshift.SetDelegates(completor, listener);
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("level", "7");
        // Opening the FAQ screen begins the session, and finishing it then running the queue ends
        // it, which yields OnSessionBegan then OnSessionEnded.
        helpshift.ShowFAQs(completor, 1, new String[]{"server", "text", "eu-1"}, metadata, new String[]{"shop"});
        screens.run();
        assertTrue(screens.top() instanceof FaqActivity);
        screens.top().finish();
        screens.run();
        // Asked after the session ended; the count is read from lastResult as 0.
        helpshift.RequestUnreadMessagesCount(completor);
        screens.run();

        assertTrue(Core.isInstalled());
        assertEquals(List.of("OnSessionBegan", "OnSessionEnded"), events);
        assertEquals(0, ((com.elravo.gobandroid.plugins.common.IntTaskResult) completor.lastResult).value);
    }

    /** Names a VK data file in which Kira has the given friends. */
    private static void useVkData(String friends) throws Exception {
        // A temporary file deleted when the JVM exits; its path goes into vk.data, and the user
        // entry with id 1 becomes the token's userId.
        File data = File.createTempFile("vkdata", ".json");
        data.deleteOnExit();
        Files.writeString(data.toPath(), "{\"user\":{\"id\":1,\"first_name\":\"Kira\",\"last_name\":\"V\",\"photo_100\":\"p\"},"
                + "\"friends\":[" + friends + "]}");
        System.setProperty("vk.data", data.getPath());
    }

    @Test
    public void vkLogsInAndServesFriendsGroupsAndInvites() throws Exception {
        useVkData("{\"id\":2,\"first_name\":\"Anna\",\"last_name\":\"O\",\"photo_100\":\"p\",\"app_user\":true},"
                + "{\"id\":3,\"first_name\":\"Anastasia\",\"last_name\":\"S\",\"photo_100\":\"p\",\"app_user\":false}");
        List<VKToken> tokens = new ArrayList<>();
        com.elravo.gobandroid.plugins.vk.Plugin vk = new com.elravo.gobandroid.plugins.vk.Plugin(activity);

        // Asked before logIn, getUserInfo fails and its message becomes errors.get(0).
        vk.getUserInfo(completor);
        screens.run();
        // The listener keeps only the new token: logIn adds one with userId 1 and logOut adds
        // null.
        vk.setAccessTokenListener((oldToken, newToken) -> tokens.add(newToken), completor);
        vk.startAccessTokenTracking(completor);
        vk.logIn(completor);
        screens.run();
        // Three results come before these (listener, tracking, logIn), so the playing friends are
        // results index 3 and the invite search is index 4. Only the friend with app_user true, id
        // 2, is expected among playing friends, and the friend with app_user false comes first
        // among the "ana" matches.
        vk.getPlayingFriends(completor);
        vk.searchFriendsToInvite("ana", completor);
        vk.joinGroup(7, completor);
        screens.run();
        vk.isMemberOfGroup(7, completor);
        screens.run();
        // Read now because logOut's result replaces lastResult.
        boolean member = ((com.elravo.gobandroid.plugins.common.BoolTaskResult) completor.lastResult).value;
        vk.logOut(completor);
        screens.run();

        assertEquals("User authorization failed: no access_token passed.", completor.errors.get(0));
        assertEquals("1", tokens.get(0).userId);
        assertEquals(null, tokens.get(1));
        assertEquals("2", ((SocialFriend[]) completor.results.get(3))[0].userId);
        assertEquals("Anastasia", ((SocialFriend[]) completor.results.get(4))[0].firstName);
        assertTrue(member);
    }

    @Test
    public void vkWithNoFriendInTheGameFindsNoPlayingFriends() throws Exception {
        useVkData("{\"id\":3,\"first_name\":\"Anastasia\",\"last_name\":\"S\",\"photo_100\":\"p\",\"app_user\":false}");
        com.elravo.gobandroid.plugins.vk.Plugin vk = new com.elravo.gobandroid.plugins.vk.Plugin(activity);

        vk.logIn(completor);
        screens.run();
        vk.getPlayingFriendsFullInfo(completor);
        screens.run();
        // Taken before logOut overwrites lastResult; since the only friend is not an app user, the
        // array is empty rather than null.
        SocialFriend[] playing = (SocialFriend[]) completor.lastResult.value;
        vk.logOut(completor);
        screens.run();

        assertEquals(0, playing.length);
    }

    @Test
    public void aProxyRecreatedWhileItsScreenIsOpenDoesNotOpenItAgain() {
        // The proxy gets a request id and the intent to forward; on its first setup it starts
        // FaqActivity for a result.
        Intent proxy = new Intent(activity, ProxyActivity.class)
                .putExtra(ProxyActivity.RequestIdExtrasKey, 5)
                .putExtra(ProxyActivity.ForwardIntentExtrasKey, new Intent(activity, FaqActivity.class));
        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class, proxy).setup();
        assertEquals(FaqActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Recreating the proxy, as a configuration change does, must not start the forwarded
        // screen again, so no further started activity is queued.
        controller.recreate();

        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }
}
