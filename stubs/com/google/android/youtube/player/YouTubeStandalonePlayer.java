/*
 * Stand-in for the YouTube Android Player API's standalone player (outside app): builds the
 * intent that opens the YouTube app's player with the given video or playlist.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    public static final String ACTION = "com.google.android.youtube.api.StandalonePlayerActivity.START";

    private static Intent intent(Activity activity, String developerKey, boolean autoplay, boolean lightbox) {
        return new Intent(ACTION)
                .setPackage("com.google.android.youtube")
                .putExtra("developer_key", developerKey)
                .putExtra("app_package", activity.getPackageName())
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightbox);
    }

    /**
     * A null video id or developer key goes into the intent as it is here, where the YouTube
     * library throws NullPointerException.
     */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis,
                                           boolean autoplay, boolean lightbox) {
        return intent(activity, developerKey, autoplay, lightbox)
                .putExtra("video_id", videoId)
                .putExtra("start_time_millis", timeMillis);
    }

    public static Intent createPlaylistIntent(Activity activity, String developerKey, String playlistId, int startIndex,
                                              int timeMillis, boolean autoplay, boolean lightbox) {
        return intent(activity, developerKey, autoplay, lightbox)
                .putExtra("playlist_id", playlistId)
                .putExtra("current_index", startIndex)
                .putExtra("start_time_millis", timeMillis);
    }
}
