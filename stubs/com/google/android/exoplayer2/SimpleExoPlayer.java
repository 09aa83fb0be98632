/*
 * Stand-in for ExoPlayer's media player, which no reachable registry serves. It decodes and
 * renders nothing; it only keeps the state that the app's calls set.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class SimpleExoPlayer {

    private MediaItem mediaItem;
    private boolean prepared;
    private boolean playing;

    private SimpleExoPlayer() {
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void prepare() {
        prepared = mediaItem != null;
    }

    public void play() {
        // Without a prior prepare() this leaves the player stopped for good; ExoPlayer instead
        // remembers play() and reports playing only once preparation reaches the ready state.
        playing = prepared;
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
        prepared = false;
        mediaItem = null;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
