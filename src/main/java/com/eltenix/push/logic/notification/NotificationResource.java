/*
 * Fills a notification builder from push extras, falling back to settings loaded from PushStorage
 * and then to the app's own resources. fillNotification stores the builder and bundle in fields
 * and loads the storage, so the public pass methods that read those fields work only after it has
 * run once. Icons resolve by drawable name, by http(s) download, or to the application icon. The
 * title falls back to the "app_name" string, the text and style come from the "alert" extra, and
 * LED lights are set only when a hex "color" is given.
 */
package com.eltenix.push.logic.notification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.eltenix.core.utils.IOUtils;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class to create and fill Android Notification object
 * <b>For internal use only</b>. Do not call this class in your code.
 *
 */
public class NotificationResource {
    private Context context;
    private Bundle bundle;
    private NotificationCompat.Builder builder;
    private PushStorage pushStorage;

    /**
     * Class constructor
     *
     * @param context - application context
     */
    public NotificationResource(Context context) {
        this.context = context;
    }

    /**
     * Method for fill Android notification from {@link Bundle} object
     *
     * @param builder {@link NotificationCompat.Builder} android notification builder object
     * @param bundle  {@link Bundle} object
     */
    public void fillNotification(NotificationCompat.Builder builder, Bundle bundle) {
        this.bundle = bundle;
        this.builder = builder;
        // Storage is reloaded on every fill, so the stored small and large icon names are read
        // fresh each time.
        pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);

        passSmallIcon();
        passLargeIcon();
        passAutoCancel(true);
        passContentTitle();
        passContentText();
        passSound();

        passStyle();

        passLed();
    }

    //region fill notification methods
    private void passLed() {
        String color = bundle.getString("color");
        // A missing "color" or any parse error leaves the lights unset, without an error.
        try {
            if (color != null) {
                String on = bundle.getString("_onMs");
                String off = bundle.getString("_offMs");
                int onMs, offMs;
                onMs = on == null ? 1000 : Integer.parseInt(on);
                // Each timing defaults to 1000 ms, so "_onMs"="500" with no "_offMs" gives 500 ms
                // on and 1000 ms off.
                offMs = off == null ? 1000 : Integer.parseInt(off);
                // RGB hex string with full alpha
                int lightsColor = 0xff000000 | Integer.parseInt(color, 16);
                // For example, "ff8800" ORed with 0xff000000 gives 0xffff8800.
                builder.setLights(lightsColor, onMs, offMs);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * getIdentifier returns 0 when no drawable has that name; -1 comes only from a thrown lookup.
     */
    private int getResourceIdByString(String resourceName) {
        int id;
        try {
            Resources resources = context.getResources();
            id = resources.getIdentifier(resourceName, "drawable", context.getApplicationContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            id = -1;
        }
        return id;
    }

    /**
     * The order of choice is the "icon" extra, then the stored small-icon name, then the
     * application icon. A 0 result from any step falls through to the application icon at the end,
     * so a missing "ic_push" drawable still gives a valid icon.
     */
    private void passSmallIcon() {
        String icon = bundle.getString("icon");
        int smallIconId = 0;

        Log.d("ElteNix", pushStorage.getSmallIcon() + "");

        if (icon != null) {
            smallIconId = getApplicationIconId(context.getPackageName(), icon);
        } else if (pushStorage.getSmallIcon() != null) {
            int resourceId = getResourceIdByString(pushStorage.getSmallIcon());

            Log.d("ElteNix", resourceId + "");

            if (resourceId != -1) {
                smallIconId = resourceId;
            }
        }
        if (smallIconId == 0) {
            smallIconId = getApplicationIconId(context.getPackageName(), null);
        }
        builder.setSmallIcon(smallIconId);
    }

    public void passLargeIcon() {
        String largeIconPath = bundle.getString("_largeIcon");
        Log.d("ElteNix", pushStorage.getLargeIcon() + "");
        if (largeIconPath == null) {
            if (pushStorage.getLargeIcon() != null) {
                String icon = pushStorage.getLargeIcon();
                int resourceId = getResourceIdByString(icon);

                Log.d("ElteNix", resourceId + "");

                if (resourceId != -1) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resourceId));
                }
            }
        }
        else {
            Bitmap bitmap = null;
            if (largeIconPath.contains("http://") || largeIconPath.contains("https://")) {
                bitmap = loadBitmap(largeIconPath);
            } else {
                bitmap = loadIconFromResources(largeIconPath);
            }
            // If downloading or decoding yields no bitmap, the application icon's bitmap is used
            // instead.
            if (bitmap == null) {
                bitmap = loadIconFromResources(null);
            }
            builder.setLargeIcon(bitmap);
        }
    }

    public void passAutoCancel(boolean value) {
        builder.setAutoCancel(value);
    }

    public void passSound() {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(sound);
    }

    public void passContentText() {
        builder.setContentText(bundle.getString("alert"));
    }

    public void passContentTitle() {
        String title = bundle.getString("title");
        if (title == null) {
            // If the lookup fails, the exception is swallowed and the title stays null.
            try {
                Resources resources = context.getResources();
                int stringId = resources.getIdentifier("app_name", "string", context.getPackageName());
                title = resources.getText(stringId).toString();
            } catch (Exception ignored) {
            }
        }
        builder.setContentTitle(title);
    }

    public void passStyle() {
        String banner = bundle.getString("_banner");
        // "_banner" is always treated as a URL and downloaded. The alert text becomes the summary
        // under the picture; without a banner, the expanded view shows the full alert as big text.
        if (banner != null) {
            Bitmap bigPicture = loadBitmap(banner);
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setSummaryText(bundle.getString("alert")));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("alert")));
        }
    }
    //endregion

    //region Bitmap

    private Bitmap loadIconFromResources(String iconPath) {
        Bitmap largeIcon;
        String packageName = context.getPackageName();
        int iconId;
        // A null path selects the application icon; any other path is looked up as a drawable
        // name.
        if (iconPath != null) {
            iconId = getApplicationIconId(packageName, iconPath);
        } else {
            iconId = getApplicationIconId(packageName, null);
        }
        largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
        return largeIcon;
    }

    /**
     * With a name, the drawable is found in the given package; with null, it is the icon from that
     * package's ApplicationInfo. Both cases give 0 when nothing is found or the lookup throws.
     */
    private int getApplicationIconId(String packageName, String iconFileName) {
        int iconId = 0;
        if (iconFileName != null) {
            iconId = context.getResources().getIdentifier(iconFileName, "drawable", packageName);
        } else {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                iconId = applicationInfo.icon;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iconId;
    }

    private Bitmap loadBitmap(String path) {
        Bitmap result;
        try {
            // A string that is not a URL throws MalformedURLException, which is an IOException and
            // so yields null.
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream itself returns null for data it cannot decode; the stream and
                // connection are released in every case.
                result = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    //endregion
}
