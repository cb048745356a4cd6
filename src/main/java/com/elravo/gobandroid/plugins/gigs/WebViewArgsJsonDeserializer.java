/*
 * Builds WebViewArgs from JSON, with url required and the other two fields optional.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class WebViewArgsJsonDeserializer extends JsonDeserializer<WebViewArgs> {
    @Override
    public WebViewArgs fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }

        try {
            // A missing or non-boolean showCloseButton gives false.
            final boolean showCloseButton = json.optBoolean("showCloseButton", false);
            // title is null when the key is absent.
            final String title = json.optString("title", null);
            // url is the only required field; if it is missing, getString throws and the catch
            // wraps the error.
            final String url = json.getString("url");

            return new WebViewArgs(showCloseButton, title, url);
        }
        catch (JSONException ex) {
            throw new SerializationException("Unable to parse json object.", ex);
        }
    }
}
