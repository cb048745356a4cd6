package com.elravo.gobandroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the system does for the app under Robolectric: it opens each screen started (an open one
 * of the same class takes the intent as a new intent), pausing the screen below until it is on top
 * again, and hands each result to the screen below,
 * runs each service started, fires alarms when their time comes, and taps notifications. The
 * app is installed signed.
 */
public final class Screens {
    /** The open screens, the main activity first; each with the request code it was started with. */
    private final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    public Screens(ActivityController<? extends Activity> main) {
        // The app's APK is signed, as an installed one is; here with a key of this run's own.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("stand-in signing certificate".getBytes())};
        screens.add(main.get());
        controllers.put(main.get(), main);
    }

    /** The main activity the screens started from. */
    public Activity main() {
        return screens.get(0);
    }

    /** Closes every open screen, the main activity last, as the system does when the task ends. */
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = controllers.remove(screens.remove(i));
            (i == screens.size() ? screen.pause() : screen).stop().destroy();
        }
    }

    /** The screen on top. */
    public Activity top() {
        return screens.get(screens.size() - 1);
    }

    /**
     * Opens each screen and runs each service that was started, and hands the result of each
     * screen that closed to the screen below it. Intents for other apps are only printed.
     */
    public void run() {
        for (boolean changed = true; changed; ) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (IntentForResult started; (started = shadowOf(screens.get(0)).getNextStartedActivityForResult()) != null; ) {
                changed = true;
                Class<? extends Activity> type = component(started.intent, Activity.class);
                if (type == null) {
                    System.out.println("  starts " + started.intent + " " + started.intent.getExtras());
                } else if (!reopen(type, started.intent)) {
                    System.out.println("  opens " + type.getSimpleName());
                    controllers.get(top()).pause();
                    ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, started.intent).setup();
                    screens.add(screen.get());
                    controllers.put(screen.get(), screen);
                    requestCodes.put(screen.get(), started.requestCode);
                }
            }
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                changed = true;
                Class<? extends Service> type = component(started, Service.class);
                System.out.println("  runs " + (type != null ? type.getSimpleName() : "no service for " + started));
                if (type != null && IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent().destroy();
                } else if (type != null) {
                    Robolectric.buildService(type, started).create().startCommand(0, 1).destroy();
                }
            }
            for (int i = screens.size() - 1; i > 0; i--) {
                Activity screen = screens.get(i);
                if (screen.isFinishing()) {
                    changed = true;
                    boolean onTop = screen == top();
                    screens.remove(i);
                    ActivityController<? extends Activity> closed = controllers.remove(screen);
                    (onTop ? closed.pause() : closed).stop().destroy();
                    int code = requestCodes.remove(screen);
                    System.out.println("  closes " + screen.getClass().getSimpleName() + " with result " + shadowOf(screen).getResultCode());
                    if (code >= 0) {
                        shadowOf(screens.get(i - 1)).callOnActivityResult(code, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    }
                    if (onTop) {
                        controllers.get(top()).resume();
                    }
                }
            }
        }
    }

    /** An open screen of this class takes the intent as a new one, and the screens above it close. */
    private boolean reopen(Class<? extends Activity> type, Intent intent) {
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).getClass() == type) {
                boolean covered = screens.size() > i + 1;
                for (boolean onTop = true; screens.size() > i + 1; onTop = false) {
                    Activity above = screens.remove(screens.size() - 1);
                    requestCodes.remove(above);
                    ActivityController<? extends Activity> screen = controllers.remove(above);
                    (onTop ? screen.pause() : screen).stop().destroy();
                }
                if (covered) {
                    controllers.get(screens.get(i)).resume();
                }
                System.out.println("  brings " + type.getSimpleName() + " to the front with " + intent.getExtras());
                controllers.get(screens.get(i)).newIntent(intent);
                return true;
            }
        }
        return false;
    }

    private static <T> Class<? extends T> component(Intent intent, Class<T> kind) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else if (kind == Service.class) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            name = info != null ? info.serviceInfo.name : null;
        }
        try {
            Class<?> type = name != null ? Class.forName(name) : null;
            return type != null && kind.isAssignableFrom(type) ? type.asSubclass(kind) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Time that passed on the main thread, which the wall clock of the code does not see. */
    private long passedMillis;

    /** Lets time pass on the main thread, firing each alarm whose time comes. */
    public void passTime(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        passedMillis += duration.toMillis();
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + passedMillis) {
                alarms.fireAlarm(alarm);
            }
        }
        run();
    }

    /** The notifications shown now, oldest first. */
    public static List<StatusBarNotification> notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<StatusBarNotification> shown = new ArrayList<>();
        for (StatusBarNotification notification : shadowOf(manager).getActiveNotifications()) {
            shown.add(notification);
        }
        shown.sort(Comparator.comparingLong(StatusBarNotification::getPostTime));
        return shown;
    }

    /**
     * Taps a shown notification, or with an action index one of its buttons; a tap on an
     * auto-cancel notification removes it, as the system does.
     */
    public void tap(StatusBarNotification shown, int action) throws PendingIntent.CanceledException {
        Notification notification = shown.getNotification();
        PendingIntent intent = action < 0 ? notification.contentIntent : notification.actions[action].actionIntent;
        intent.send();
        if (action < 0 && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(shown.getTag(), shown.getId());
        }
        run();
    }
}
