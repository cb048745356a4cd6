/*
 * Turns a Facebook AccessToken into a JSON object with token, userId and a permissions array for
 * the interop bridge. A null token and JSON failures are both reported as SerializationException.
 */
package com.elravo.gobandroid.plugins.facebook;

import com.facebook.AccessToken;
import com.elravo.gobandroid.plugins.interop.JsonSerializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccessTokenJsonSerializer extends JsonSerializer<AccessToken> {
    @Override
    public JSONObject toJsonObject(AccessToken value) throws SerializationException {
        if (value == null)
            throw new SerializationException("Value cannot be null.");

        try {
            JSONObject json = new JSONObject();
            // putOpt skips the key when the value is null, so a missing token or user id leaves
            // that field out instead of writing null.
            json.putOpt("token", value.getToken());
            json.putOpt("userId", value.getUserId());

            JSONArray permissionsJsonArray = new JSONArray();

            final Set<String> permissions = value.getPermissions();

            if (permissions != null) {
                for (String permission : permissions) {
                    permissionsJsonArray.put(permission);
                }
            }

            // permissions is always written. When the token reports no permission set, it is an
            // empty array.
            json.put("permissions", permissionsJsonArray);

            return json;
        } catch (JSONException e) {
            throw new SerializationException("Unable to create json object.", e);
        }
    }
}
