package com.google.android.exoplayer2.ui;

/**
 * Stand-in for ExoPlayer 2.7's PlaybackControlView (the served ExoPlayer versions lack the 2.7 API
 * and need AndroidX). The stand-in SimpleExoPlayerView draws no controls of its own; only the
 * listener type of their visibility is needed.
 */
public final class PlaybackControlView {

    private PlaybackControlView() {
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
