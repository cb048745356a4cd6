/*
 * Turns a Graph response's data array into a list of users, one per object entry.
 */
package com.elravo.gobandroid.plugins.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends read from a Graph response; entries that are not objects are skipped.
 */
final class FacebookUserArray {
    final List<FacebookUser> users;

    FacebookUserArray(List<FacebookUser> users) {
        this.users = users;
    }

    static FacebookUserArray fromGraphResponse(JSONArray data) {
        final List<FacebookUser> users = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                // optJSONObject gives null for entries that are not objects, so those are skipped;
                // a null array yields an empty list.
                final JSONObject user = data.optJSONObject(i);
                if (user != null) {
                    users.add(FacebookUser.fromGraphResponse(user));
                }
            }
        }
        return new FacebookUserArray(users);
    }
}
