/*
 * Wraps one MediaSession for the player: the constructor creates it, routes its callbacks to the
 * given handler and activates it, update mirrors the ExoPlayer's state and title into it, and
 * release deactivates and frees it.
 */
package com.beldalio.prime;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import com.google.android.exoplayer2.Player;

/** The player's media session: media buttons and the system's controls reach its callback. */
final class PlaybackSession {
    private final MediaSession session;
    /**
     * Last title published, so metadata is rebuilt only when the name changes.
     */
    private String title;

    PlaybackSession(Context context, Handler handler, MediaSession.Callback callback) {
        session = new MediaSession(context, "BeldaLio");
        session.setCallback(callback, handler);
        session.setActive(true);
    }

    /** Publishes the player's state, position and the actions that apply; live allows no seeking. */
    void update(Player player, String name, boolean live) {
        if (player == null) return;
        // An ended player counts as not playing even while playWhenReady is still set.
        boolean playing = player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        // Buffering wins; every other state, idle and ended included, maps to playing or paused.
        int state = player.getPlaybackState() == Player.STATE_BUFFERING ? PlaybackState.STATE_BUFFERING : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        if (!live) actions |= PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;
        session.setPlaybackState(new PlaybackState.Builder().setActions(actions)
            .setState(state, live ? PlaybackState.PLAYBACK_POSITION_UNKNOWN : player.getCurrentPosition(), playing ? player.getPlaybackParameters().speed : 0f).build());
        if (!name.equals(title)) {
            title = name;
            session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, name).build());
        }
    }

    void release() { session.setActive(false); session.release(); }
}
