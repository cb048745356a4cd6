/*
 * Serializes a FacebookUserArray into a JSON object holding a users array. Each user carries id,
 * firstName and lastName, plus a picture object with url and isSilhouette. A null users list gives
 * an empty array, and JSON errors become SerializationException.
 */
package com.elravo.gobandroid.plugins.facebook;

import com.elravo.gobandroid.plugins.interop.JsonSerializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FacebookUserArrayJsonSerializer
        extends JsonSerializer<FacebookUserArray> {
    @Override
    public JSONObject toJsonObject(FacebookUserArray value) throws SerializationException {
        if (value == null)
            throw new SerializationException("Value cannot be null.");

        try {
            JSONArray usersJsonArray = new JSONArray();

            if (value.users != null) {
                for (FacebookUser user : value.users) {
                    usersJsonArray.put(serializeUser(user));
                }
            }

            JSONObject json = new JSONObject();
            json.putOpt("users", usersJsonArray);
            return json;
        } catch (JSONException e) {
            throw new SerializationException("Unable to create json object.", e);
        }
    }

    private JSONObject serializeUser(FacebookUser user) throws JSONException {
        JSONObject json = new JSONObject();
        // Keys are camelCase here, while the Graph input they came from used first_name and
        // last_name.
        json.putOpt("id", user.id);
        json.putOpt("firstName", user.firstName);
        json.putOpt("lastName", user.lastName);
        // user.picture must be non-null, because serializeUserPicture reads its fields directly.
        // FacebookUser.fromGraphResponse always supplies one.
        json.putOpt("picture", serializeUserPicture(user.picture));
        return json;
    }

    private JSONObject serializeUserPicture(FacebookUserPicture pictureVO) throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt drops null, so a picture without a url has no url key. isSilhouette is a
        // primitive and is always present.
        json.putOpt("url", pictureVO.url);
        json.putOpt("isSilhouette", pictureVO.isSilhouette);
        return json;
    }
}
