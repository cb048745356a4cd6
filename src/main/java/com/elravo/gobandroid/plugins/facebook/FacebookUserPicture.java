/*
 * Holds a profile picture's url and silhouette flag, built from the object Graph nests under
 * picture.data.
 */
package com.elravo.gobandroid.plugins.facebook;

import org.json.JSONObject;

final class FacebookUserPicture {
    final String url;
    final boolean isSilhouette;

    FacebookUserPicture(String url, boolean isSilhouette) {
        this.url = url;
        this.isSilhouette = isSilhouette;
    }

    static FacebookUserPicture fromGraphResponse(JSONObject data) {
        if (data != null) {
            // A missing is_silhouette defaults to true and a missing url to null, matching the
            // picture built when data itself is absent.
            final boolean isSilhouette =
                    data.optBoolean("is_silhouette", true);
            final String url =
                    data.optString("url", null);
            return new FacebookUserPicture(url, isSilhouette);
        } else {
            return new FacebookUserPicture(null, true);
        }
    }
}
