/*
 * Stand-in for the VK SDK's API request (a sign-in service). It answers the API methods this
 * project calls, on the main thread, from the VK data file that -Dvk.data names: {"user": {...},
 * "friends": [{"id", "first_name", "last_name", "photo_100", "app_user"}], "groups": [ids]}.
 * Without a login every method fails with VK's authorisation error.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class VKRequest {
    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    private static JSONObject data;
    private static String dataFile;
    private static int lastRequestId;

    public final String methodName;
    public int attempts;
    private final VKParameters parameters;

    public VKRequest(String method, VKParameters parameters) {
        this.methodName = method;
        this.parameters = parameters;
    }

    /** The VK data file's content, read again when another file is named; empty without one. */
    public static synchronized JSONObject data() {
        String file = System.getProperty("vk.data");
        if (data == null || !Objects.equals(file, dataFile)) {
            dataFile = file;
            try {
                data = file == null ? new JSONObject() : new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the VK data file " + file, e);
            }
        }
        return data;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (VKAccessToken.currentToken() == null) {
                listener.onError(VKError.api("User authorization failed: no access_token passed."));
                return;
            }
            try {
                Object answer = answer();
                if (answer == null) {
                    listener.onError(VKError.api("Unknown method passed: " + methodName));
                } else {
                    listener.onComplete(new VKResponse(new JSONObject().put("response", answer)));
                }
            } catch (JSONException e) {
                listener.onError(new VKError(e.getMessage()));
            }
        });
    }

    private Object answer() throws JSONException {
        JSONArray friends = data().optJSONArray("friends");
        friends = friends == null ? new JSONArray() : friends;
        JSONArray groups = data().optJSONArray("groups");
        switch (methodName) {
            case "friends.getAppUsers": {
                JSONArray ids = new JSONArray();
                for (int i = 0; i < friends.length(); i++) {
                    if (friends.getJSONObject(i).optBoolean("app_user")) {
                        ids.put(friends.getJSONObject(i).getLong("id"));
                    }
                }
                return ids;
            }
            case "users.get": {
                String ids = parameters.text("user_ids");
                JSONArray users = new JSONArray();
                if (ids == null || ids.isEmpty()) {
                    return users.put(data().optJSONObject("user") != null ? data().getJSONObject("user")
                            : new JSONObject().put("id", VKAccessToken.currentToken().userId));
                }
                List<String> wanted = Arrays.asList(ids.split(","));
                for (int i = 0; i < friends.length(); i++) {
                    // Stored friend objects go out whole, whatever fields is asked; VK sends only
                    // id, names and the fields named.
                    if (wanted.contains(friends.getJSONObject(i).optString("id"))) {
                        users.put(friends.getJSONObject(i));
                    }
                }
                return users;
            }
            case "apps.getFriendsList":
                return page(friends, null, false);
            case "friends.get":
                // fields is ignored and items are full friend objects; VK's friends.get gives bare
                // ids unless fields is passed.
                return page(friends, null, null);
            case "friends.search":
                return page(friends, parameters.text("q").toLowerCase(), null);
            case "apps.sendRequest":
                return ++lastRequestId;
            case "groups.isMember": {
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    if (groups.optString(i).equals(parameters.text("group_id"))) {
                        return 1;
                    }
                }
                return 0;
            }
            case "groups.join":
                if (groups == null) {
                    data().put("groups", groups = new JSONArray());
                }
                groups.put(Long.parseLong(parameters.text("group_id")));
                return 1;
            default:
                return null;
        }
    }

    /** The friends that match, cut to the offset and count asked, as {"count", "items"}. */
    private JSONObject page(JSONArray friends, String query, Boolean appUser) throws JSONException {
        JSONArray items = new JSONArray();
        int matched = 0;
        int offset = parameters.number("offset", 0);
        int count = parameters.number("count", friends.length());
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            String name = (friend.optString("first_name") + " " + friend.optString("last_name")).toLowerCase();
            if ((query == null || name.contains(query)) && (appUser == null || friend.optBoolean("app_user") == appUser)) {
                if (matched >= offset && items.length() < count) {
                    items.put(friend);
                }
                matched++;
            }
        }
        return new JSONObject().put("count", matched).put("items", items);
    }
}
