/*
 * Builds a RewardedVideoContext from JSON, with slot required and customParams optional.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RewardedVideoContextJsonDeserializer extends JsonDeserializer<RewardedVideoContext> {
    @Override
    public RewardedVideoContext fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }

        try {
            final String slot = json.getString("slot");
            // The list is always created, so a missing customParams gives an empty list rather
            // than null.
            final List<String> customParams = new ArrayList<>();
            // optJSONArray returns null both when the key is absent and when its value is not an
            // array; in both cases the list stays empty.
            final JSONArray customParamsJson = json.optJSONArray("customParams");

            if (customParamsJson != null) {
                for (int i = 0, count = customParamsJson.length(); i < count; i++) {
                    // Elements are read in array order, so ["a","b"] becomes a list holding a then
                    // b.
                    customParams.add(customParamsJson.getString(i));
                }
            }

            return new RewardedVideoContext(slot, customParams);
        }
        catch (JSONException ex) {
            throw new SerializationException("Unable to parse json object.", ex);
        }
    }
}
