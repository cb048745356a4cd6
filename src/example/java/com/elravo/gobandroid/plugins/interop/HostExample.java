package com.elravo.gobandroid.plugins.interop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.elravo.gobandroid.host.Screens;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.firebase.iid.FirebaseInstanceId;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.nio.file.Paths;

/**
 * The host example: does what the Unity engine's C# side does with this layer. Under Robolectric
 * it sets the bridge handlers as the native side sets them, starts the launcher activity of the
 * manifest, then sends each request of the file that -Drequests names through the bridge, and
 * prints each answer and each call that Java sends out to C#.
 *
 * Request file: one request a line, "endpoint", a tab, the JSON input (left out: no input). A line
 * that starts with "async " is sent with requestAsync. "call plugin.Method", a tab and a JSON array
 * of arguments calls a plugin that C# builds itself (see CSharpPlugins). "intent URI" hands the main
 * activity a new intent that views URI; "close" closes the top screen; "notifications" lists the
 * shown notifications and "tap N" (or "tap N.B" for button B) taps one; "token" refreshes the
 * Firebase token and "push JSON" delivers a push with that payload, as Firebase does; "service
 * CLASS" starts a service as its SDK does; "peer publish TEXT" and "peer subscribe" act as a
 * nearby device. Each call prints the dialog or the number of toasts it shows. "wait N" lets N seconds
 * of the main thread's time pass, "sleep N" N seconds of real time for work on other threads (the
 * game server stand-in, which the example starts, answers meanwhile); "pref file, key, value" (tab-separated) writes a shared
 * preference as another component of the app would. Blank lines and lines starting with '#' are
 * skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** What C# answers to every call from Java: a plain success. */
    private static final String CSHARP_REPLY = "{\"isOk\":1}";

    @Test
    public void run() throws Exception {
        Bridge.setRequestSyncHandler((endpoint, input) -> {
            System.out.println("  java -> c#: " + endpoint + " " + input);
            return InteropResult.Ok(CSHARP_REPLY);
        });
        Bridge.setRequestAsyncHandler((requestId, endpoint, input) ->
                System.out.println("  java -> c# async #" + requestId + ": " + endpoint + " " + input));
        Bridge.setResolveRequestHandler((requestId, result) ->
                System.out.println("  resolved #" + requestId + ": " + result));

        GameServer server = GameServer.start();
        System.setProperty("gi.server", server.url());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start " + main.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        Activity activity = controller.get();
        Screens screens = new Screens(controller);
        screens.run();
        CSharpPlugins plugins = new CSharpPlugins(activity);

        int requestId = 0;
        GoogleApiClient peer = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("call ")) {
                System.out.println(line);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                int toasts = ShadowToast.shownToastCount();
                try {
                    plugins.call(line.substring(5));
                } catch (Exception e) {
                    System.out.println("  throws " + (e.getCause() != null ? e.getCause() : e));
                }
                screens.run();
                if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                    ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                    System.out.println("  shows the dialog \"" + shown.getTitle() + "\": \"" + shown.getMessage() + "\"");
                }
                if (ShadowToast.shownToastCount() != toasts) {
                    System.out.println("  shows " + (ShadowToast.shownToastCount() - toasts) + " toasts");
                }
                continue;
            } else if (line.equals("close")) {
                System.out.println("close " + screens.top().getClass().getSimpleName());
                screens.top().finish();
                screens.run();
                continue;
            } else if (line.equals("notifications")) {
                System.out.println(line);
                List<StatusBarNotification> shown = Screens.notifications();
                for (int i = 0; i < shown.size(); i++) {
                    Notification notification = shown.get(i).getNotification();
                    List<String> actions = new ArrayList<>();
                    for (int a = 0; notification.actions != null && a < notification.actions.length; a++) {
                        actions.add(String.valueOf(notification.actions[a].title));
                    }
                    System.out.println("  " + i + ": id " + shown.get(i).getId() + ", \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"" + (actions.isEmpty() ? "" : ", buttons " + actions));
                }
                continue;
            } else if (line.startsWith("tap ")) {
                System.out.println(line);
                String[] which = line.substring(4).trim().split("\\.");
                screens.tap(Screens.notifications().get(Integer.parseInt(which[0])), which.length > 1 ? Integer.parseInt(which[1]) : -1);
                continue;
            } else if (line.equals("token")) {
                System.out.println(line);
                FirebaseInstanceId.getInstance().refreshToken(activity);
                screens.run();
                continue;
            } else if (line.startsWith("push ")) {
                System.out.println(line);
                JSONObject payload = new JSONObject(line.substring(5));
                Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
                for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    push.putExtra(key, payload.getString(key));
                }
                activity.startService(push);
                screens.run();
                continue;
            } else if (line.startsWith("service ")) {
                System.out.println(line);
                activity.startService(new Intent(activity, Class.forName(line.substring(8).trim())));
                screens.run();
                continue;
            } else if (line.startsWith("peer ")) {
                System.out.println(line);
                if (peer == null) {
                    peer = new GoogleApiClient.Builder(activity).addApi(Nearby.MESSAGES_API).build();
                    peer.connect();
                    screens.run();
                }
                if (line.startsWith("peer publish ")) {
                    Nearby.Messages.publish(peer, new Message(line.substring(13).getBytes()));
                } else {
                    Nearby.Messages.subscribe(peer, new MessageListener() {
                        @Override
                        public void onFound(Message message) {
                            System.out.println("  peer finds \"" + new String(message.getContent()) + "\"");
                        }
                    });
                }
                screens.run();
                continue;
            } else if (line.startsWith("intent ")) {
                System.out.println(line);
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(7).trim())));
                screens.run();
                continue;
            } else if (line.startsWith("wait ")) {
                System.out.println(line);
                screens.passTime(Duration.ofSeconds(Long.parseLong(line.substring(5).trim())));
                continue;
            } else if (line.startsWith("sleep ")) {
                System.out.println(line);
                for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(line.substring(6).trim()); System.currentTimeMillis() < end; ) {
                    Thread.sleep(100);
                    screens.run();
                }
                continue;
            } else if (line.startsWith("pref ")) {
                System.out.println(line);
                String[] pref = line.substring(5).split("\t");
                activity.getSharedPreferences(pref[0], Context.MODE_PRIVATE).edit().putString(pref[1], pref[2]).commit();
                continue;
            }
            boolean async = line.startsWith("async ");
            String[] parts = (async ? line.substring(6) : line).split("\t", 2);
            String endpoint = parts[0].trim();
            String input = parts.length > 1 ? parts[1] : null;
            if (async) {
                System.out.println("async #" + ++requestId + " " + endpoint + " " + input);
                Bridge.requestAsync(requestId, endpoint, input);
            } else {
                System.out.println("sync " + endpoint + " " + input);
                System.out.println("  answer: " + Bridge.requestSync(endpoint, input));
            }
            screens.run();
        }
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
