/*
 * Keeps one shared player and its view in static fields. startPlayer always releases any earlier
 * player before it builds, prepares and auto-plays a new one for the stream URI. stopPlayer
 * releases the player and clears the field, so later checks see null.
 */
package ru.alrania.lezginka.utilites;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

/**
 * The app's one player: streams a URL and shows it in the player screen's view.
 */
public class LezginkaPlayer {
    public static SimpleExoPlayerView playerView;
    public static SimpleExoPlayer player;

    // A null stream (a call ending before any track was chosen) starts nothing.
    public static void startPlayer(String stream, Context context) {
        if (stream == null) return;
        stopPlayer();
        player = new SimpleExoPlayer.Builder(context).build();
        player.setMediaItem(MediaItem.fromUri(stream));
        player.prepare();
        player.setPlayWhenReady(true);
        // The view may not exist yet; in that case the player still plays but shows in no view.
        if (playerView != null) playerView.setPlayer(player);
    }

    public static void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
