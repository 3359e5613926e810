package com.solratra.weichat.audio_x;

import android.media.MediaPlayer;

import java.io.IOException;

/** Plays one voice clip at a time. */
public class VoicePlayer {
    private static final VoicePlayer instance = new VoicePlayer();
    private MediaPlayer player;

    public static VoicePlayer getInstance() {
        return instance;
    }

    /** Plays the clip at url, after stopping the one that plays. */
    public void play(String url) {
        // Releases any previous player first, so two clips never play at once.
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
            // Playback starts only when the asynchronous prepare has finished.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed setup releases the new player, so no half-set player is left behind.
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
