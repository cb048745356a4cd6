/*
 * Schedules local notifications through NotificationHelper with the arguments C# passes, then
 * moves the Screens clock forward so due alarms fire and the posted notifications can be read from
 * the status bar. Tests read notifications as title/text pairs, tap them or their action buttons
 * through Screens, and check the activity and intent each tap leaves behind. The last test sends a
 * token refresh and a messaging intent as Firebase would and then reads the push client's records.
 */
package com.elravo.gobandroid.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.elravo.gobandroid.GunsOfBoomActivity;
import com.elravo.gobandroid.host.Screens;
import com.elravo.localnotificationsplugin.NotificationHelper;
import com.eltenix.push.PushStandIn;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Local notifications scheduled as C# schedules them and pushes delivered as Firebase delivers
 * them, shown, tapped and cleared as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndPushTest {
    /**
     * Chest JSON holding button labels and texts for a closed chest; a chest notification shows
     * its collapsed message and chest text rather than the scheduled title.
     */
    private static final String CHEST = "{\"ClosedOpenChestButtonText\":\"Open\",\"ClosedOpenGOBButtonText\":\"Play\","
            + "\"ClosedExtraMessage\":\"x\",\"ClosedCollapsedMessage\":\"Chest ready\",\"ClosedChestText\":\"Open it\"}";

    private GunsOfBoomActivity activity;
    private Screens screens;

    @Before
    public void startMainActivity() {
        screens = new Screens(Robolectric.buildActivity(GunsOfBoomActivity.class).setup());
        activity = (GunsOfBoomActivity) screens.main();
    }

    @After
    public void destroyMainActivity() {
        screens.close();
    }

    /**
     * Joins each shown notification's title and text extras with a slash, in the order Screens
     * lists them, for example "Crate/Crate text".
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (StatusBarNotification shown : Screens.notifications()) {
            Notification notification = shown.getNotification();
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return titles;
    }

    /**
     * Fills the helper's long argument list with fixed values: the text is the title plus " text",
     * the delay counts seconds from now, and the chest JSON comes last, empty for plain
     * notifications.
     */
    private static void schedule(String title, String group, int delay, String chest) {
        NotificationHelper.scheduleLocalNotification(title, title + " text", group, "", delay, 0, 0, 0, 0, "grenade", "", 0, chest);
    }

    @Test
    public void scheduledNotificationsShowWhenDueAndTappingOneOpensTheGame() throws Exception {
        schedule("Crate", "crates", 60, "");
        schedule("Energy", "energy", 120, "");
        // A negative delay is already due, so Late is the only one shown after the first second,
        // while Crate and Energy follow once 121 seconds have passed.
        schedule("Late", "late", -30, "");

        screens.passTime(Duration.ofSeconds(1));
        assertEquals(List.of("Late/Late text"), titles());
        screens.passTime(Duration.ofSeconds(120));
        assertEquals(3, titles().size());
        assertTrue(titles().containsAll(List.of("Crate/Crate text", "Energy/Energy text")));

        // Tapping with -1 taps the body rather than a button; it removes that notification and
        // brings the game's activity to the top.
        screens.tap(Screens.notifications().get(0), -1);
        assertEquals(2, titles().size());
        assertTrue(screens.top() == activity);

        // clearNotifications removes every remaining shown notification.
        NotificationHelper.clearNotifications();
        assertEquals(List.of(), titles());
    }

    @Test
    public void notificationsOfOneGroupOrOfNoneAreEachShown() throws Exception {
        // Two notifications sharing the crates group and one with a null group each stay separate
        // entries, three in all.
        schedule("Crate", "crates", 10, "");
        schedule("Crate 2", "crates", 10, "");
        schedule("Plain", null, 10, "");
        screens.passTime(Duration.ofSeconds(11));

        assertEquals(3, titles().size());
    }

    @Test
    public void aNotificationScheduledAfterARestartKeepsTheOnesStillPending() throws Exception {
        NotificationHelper.clearNotifications();
        schedule("Old", "old", 60, "");
        // A new process starts the id counter afresh, with the saved ids of pending alarms.
        Field counter = NotificationHelper.class.getDeclaredField("idCounter");
        counter.setAccessible(true);
        // With the counter back at 0, the next schedule must not take over Old's alarm, so both
        // still fire after 61 seconds.
        counter.setInt(null, 0);
        schedule("New", "new", 60, "");
        screens.passTime(Duration.ofSeconds(61));

        assertTrue(titles().toString(), titles().containsAll(List.of("Old/Old text", "New/New text")));
    }

    @Test
    public void eachChestNotificationsButtonsCarryItsOwnDataAndOpeningTheChestClosesIt() throws Exception {
        // Two identical chest notifications are scheduled so the test can check that each one's
        // buttons carry its own id.
        schedule("Chest", "chest", 10, CHEST);
        schedule("Chest", "chest", 10, CHEST);
        screens.passTime(Duration.ofSeconds(11));

        assertEquals(List.of("Chest ready/Open it", "Chest ready/Open it"), titles());
        for (StatusBarNotification chest : Screens.notifications()) {
            // Button 1 opens the game with an intent holding that notification's id as
            // NotificationSequenceID and ClosedChestTag as its source tag.
            screens.tap(chest, 1);
            Intent opened = activity.getIntent();
            assertEquals(chest.getId(), opened.getIntExtra("NotificationSequenceID", 0));
            assertEquals("ClosedChestTag", opened.getStringExtra("NotificationSourceTAG"));
        }
        StatusBarNotification first = Screens.notifications().get(0);
        // Button 0 on the first chest dismisses only that notification, leaving the other one
        // shown.
        screens.tap(first, 0);
        assertEquals(1, Screens.notifications().size());
        assertTrue(Screens.notifications().get(0).getId() != first.getId());
    }

    @Test
    public void tokenRefreshReachesThePushClientAndAPushIsShownAndItsOpenTracked() throws Exception {
        // The token refresh runs first so the push client stores the token, and the run lets it
        // finish.
        FirebaseInstanceId.getInstance().refreshToken(activity);
        screens.run();
        // The push travels as extras: _k is its tracking key, while title and alert become the
        // shown title and text.
        activity.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName())
                .putExtra("_k", "17").putExtra("title", "Event").putExtra("alert", "Double rewards"));
        screens.run();
        assertEquals(List.of("Event/Double rewards"), titles());
        // Tapping the push opens the game with the push's extras and makes the push client record
        // an open metric for key 17.
        screens.tap(Screens.notifications().get(0), -1);

        String token = FirebaseInstanceId.getInstance().getToken();
        List<String> records = PushStandIn.records();
        assertTrue(records.toString(), records.contains("token stored: " + token));
        assertTrue(records.toString(), records.stream().anyMatch(r -> r.startsWith("metric stored: push opened #17")));
        assertEquals("17", activity.getIntent().getStringExtra("_k"));
    }
}
