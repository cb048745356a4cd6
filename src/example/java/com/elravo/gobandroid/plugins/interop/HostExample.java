package com.elravo.gobandroid.plugins.interop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host example: does what the Unity engine's C# side does with this layer. Under Robolectric
 * it sets the bridge handlers as the native side sets them, starts the launcher activity of the
 * manifest, then sends each request of the file that -Drequests names through the bridge, and
 * prints each answer and each call that Java sends out to C#.
 *
 * Request file: one request a line, "endpoint", a tab, the JSON input (left out: no input). A line
 * that starts with "async " is sent with requestAsync. Blank lines and lines starting with '#' are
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

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start " + main.getName());
        Robolectric.buildActivity(main, launch).setup();
        idle();

        int requestId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (line.isBlank() || line.startsWith("#")) {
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
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
