package com.elravo.gobandroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the system does with the screens of the app under Robolectric: opens each one started and
 * hands each result to the screen below.
 */
public final class Screens {
    /** The open screens, the main activity first; each with the request code it was started with. */
    private final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /**
     * Opens each screen that was started, as the system would, and hands the result of each one
     * that closed to the screen below it. Intents for other apps are only printed.
     */
    public void run() {
        for (boolean changed = true; changed; ) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (IntentForResult started; (started = shadowOf(screens.get(0)).getNextStartedActivityForResult()) != null; ) {
                Class<?> type = null;
                try {
                    type = started.intent.getComponent() != null ? Class.forName(started.intent.getComponent().getClassName()) : null;
                } catch (ClassNotFoundException e) {
                    type = null;
                }
                if (type == null || !Activity.class.isAssignableFrom(type)) {
                    System.out.println("  starts " + started.intent + " " + started.intent.getExtras());
                    continue;
                }
                System.out.println("  opens " + type.getSimpleName());
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(type.asSubclass(Activity.class), started.intent).setup();
                screens.add(screen.get());
                controllers.put(screen.get(), screen);
                requestCodes.put(screen.get(), started.requestCode);
                changed = true;
            }
            for (int i = screens.size() - 1; i > 0; i--) {
                Activity screen = screens.get(i);
                if (screen.isFinishing()) {
                    screens.remove(i);
                    controllers.remove(screen).pause().stop().destroy();
                    int code = requestCodes.remove(screen);
                    System.out.println("  closes " + screen.getClass().getSimpleName() + " with result " + shadowOf(screen).getResultCode());
                    if (code >= 0) {
                        shadowOf(screens.get(i - 1)).callOnActivityResult(code, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    }
                    changed = true;
                }
            }
        }
    }


    public Screens(Activity main) {
        screens.add(main);
    }

    /** The screen on top. */
    public Activity top() {
        return screens.get(screens.size() - 1);
    }
}
