/*
 * Reads login arguments from JSON, collecting the permissions array into a list of strings. Null
 * input and JSON errors are reported as SerializationException.
 */
package com.elravo.gobandroid.plugins.facebook;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LogInArgsJsonDeserializer
        extends JsonDeserializer<LogInArgs> {
    @Override
    public LogInArgs fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null)
            throw new SerializationException("Json object cannot be null.");

        try {
            final ArrayList<String> permissionsArray = new ArrayList<>();
            // A missing permissions key yields an empty list rather than an error.
            final JSONArray permissionJsonArray =
                    json.optJSONArray("permissions");
            if (permissionJsonArray != null) {
                final int count = permissionJsonArray.length();
                for (int i = 0; i < count; i++) {
                    // getString throws JSONException for an element it cannot read as a string,
                    // which is rethrown below as SerializationException.
                    permissionsArray.add(permissionJsonArray.getString(i));
                }
            }

            return new LogInArgs(permissionsArray);
        } catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
