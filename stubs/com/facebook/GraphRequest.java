/*
 * Stand-in for the Facebook SDK's Graph request (a sign-in service). The friends request answers
 * from the JSON file that the system property "facebook.friends" names, shaped as Graph answers
 * ({"data": [...]}), cut to the "limit" parameter; without the property the list is empty. Without
 * an access token it fails as Graph does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class GraphRequest {
    public static final String FRIENDS_FILE_PROPERTY = "facebook.friends";

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken.isExpired()) {
                    callback.onCompleted(null, new GraphResponse(
                            new FacebookRequestError("An active access token must be used to query information about the current user.")));
                    return;
                }
                try {
                    callback.onCompleted(readFriends(), new GraphResponse(null));
                } catch (IOException | JSONException e) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.toString())));
                }
            }
        });
    }

    /**
     * Only this one array comes back, with no paging to further friends as a Graph answer carries.
     */
    private JSONArray readFriends() throws IOException, JSONException {
        String file = System.getProperty(FRIENDS_FILE_PROPERTY);
        JSONArray friends = new JSONArray();
        if (file == null) {
            return friends;
        }
        JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")).getJSONArray("data");
        int limit = Integer.parseInt(parameters.getString("limit", String.valueOf(all.length())));
        for (int i = 0; i < all.length() && i < limit; i++) {
            friends.put(all.get(i));
        }
        return friends;
    }
}
