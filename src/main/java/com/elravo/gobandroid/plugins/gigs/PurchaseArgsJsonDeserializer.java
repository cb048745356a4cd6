/*
 * Turns a JSON object into a PurchaseArgs. Any missing or unconvertible field ends as a
 * SerializationException, so no partly filled object is returned.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseArgsJsonDeserializer extends JsonDeserializer<PurchaseArgs> {
    @Override
    public PurchaseArgs fromJsonObject(JSONObject json) throws SerializationException {
        // A null object is rejected up front, so it is not reported as a parse error.
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }

        try {
            // Every field is required: each get call throws JSONException when its key is absent,
            // which the catch below wraps.
            final String originalJson = json.getString("originalJson");
            final String signature = json.getString("signature");
            final String price = json.getString("price");
            final String currency = json.getString("currency");
            final String sku = json.getString("sku");
            // getInt and getBoolean accept matching values or strings they can coerce, such as "3"
            // or "true"; anything else fails.
            final int amount = json.getInt("amount");
            final String name = json.getString("name");
            final boolean validated = json.getBoolean("validated");
            final boolean sandbox = json.getBoolean("sandbox");

            return new PurchaseArgs(
                originalJson,
                signature,
                price,
                currency,
                sku,
                amount,
                name,
                validated,
                sandbox
            );
        }
        catch (JSONException ex) {
            throw new SerializationException("Unable to parse json object.", ex);
        }
    }
}
