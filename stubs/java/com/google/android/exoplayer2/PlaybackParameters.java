package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.7's PlaybackParameters (the served ExoPlayer versions lack the 2.7 API
 * and need AndroidX). The stand-in player plays at normal speed and never changes them, so no
 * values are held.
 */
public final class PlaybackParameters {

    private PlaybackParameters() {
    }
}
