/*
 * Holds one friend returned by the Graph API and builds it from a Graph JSON object, reading the
 * id, first and last name and the nested picture.
 */
package com.elravo.gobandroid.plugins.facebook;

import org.json.JSONObject;

final class FacebookUser {
    final String id;
    final String firstName;
    final String lastName;
    final FacebookUserPicture picture;

    FacebookUser(String id, String firstName, String lastName, FacebookUserPicture picture) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.picture = picture;
    }

    static FacebookUser fromGraphResponse(JSONObject data) {
        // optString returns an empty string rather than null for a missing key, so absent names
        // and ids come through as empty.
        final String id =
                data.optString("id");
        final String firstName =
                data.optString("first_name");
        final String lastName =
                data.optString("last_name");
        // Graph nests the picture's fields under picture.data. A missing picture object still
        // yields a picture, so picture is never null here.
        final JSONObject pictureObject = data.optJSONObject("picture");
        final FacebookUserPicture picture = FacebookUserPicture.fromGraphResponse(
                pictureObject != null ? pictureObject.optJSONObject("data") : null);

        return new FacebookUser(id, firstName, lastName, picture);
    }
}
