/*
 * Static entry points that launch YouTube's standalone player from Unity's current activity, for a
 * single video or a playlist, with the chosen autoplay and lightbox mode off.
 */
package com.elravo.plugins.youtube;

import android.app.Activity;
import android.content.Intent;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.unity3d.player.UnityPlayer;

public final class External {

  public static void standalonePlayerVideo(String apiKey, String videoId, boolean autoplay) {

      Activity activity = UnityPlayer.currentActivity;

      Intent intent = YouTubeStandalonePlayer.createVideoIntent(activity, apiKey, videoId, 0, autoplay, false);
      activity.startActivity(intent);

  }

  public static void standalonePlayerPlaylist(String apiKey, String playlistId, boolean autoplay) {

      Activity activity = UnityPlayer.currentActivity;

      // Starts at the first playlist entry from time zero.
      Intent intent = YouTubeStandalonePlayer.createPlaylistIntent(activity, apiKey, playlistId, 0, 0, autoplay, false);
      activity.startActivity(intent);

  }

}
