/*
 * Builds a User from JSON. All five fields are required, and any JSON error is wrapped in a
 * SerializationException.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class UserJsonDeserializer extends JsonDeserializer<User> {
    @Override
    public User fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }

        try {
            // The key names match the User fields, daysSinceInstal spelling included; a missing
            // key throws and is wrapped below.
            final String userId = json.getString("userId");
            final String country = json.getString("country");
            final boolean organic = json.getBoolean("organic");
            final boolean paying = json.getBoolean("paying");
            final int daysSinceInstal = json.getInt("daysSinceInstal");

            return new User(
                userId,
                country,
                organic,
                paying,
                daysSinceInstal
            );
        }
        catch (JSONException ex) {
            throw new SerializationException("Unable to parse json object.", ex);
        }
    }
}
