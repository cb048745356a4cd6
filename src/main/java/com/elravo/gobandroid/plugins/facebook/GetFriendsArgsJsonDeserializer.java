/*
 * Reads friends-request arguments from JSON. A limit that is missing or not numeric falls back to
 * 50.
 */
package com.elravo.gobandroid.plugins.facebook;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;

import org.json.JSONObject;

final class GetFriendsArgsJsonDeserializer extends JsonDeserializer<GetFriendsArgs> {
    @Override
    public GetFriendsArgs fromJsonObject(JSONObject json) {
        final int limit = json.optInt("limit", 50);
        return new GetFriendsArgs(limit);
    }
}
