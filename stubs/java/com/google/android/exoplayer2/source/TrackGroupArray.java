package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.7's TrackGroupArray (the served ExoPlayer versions lack the 2.7 API and
 * need AndroidX). The stand-in player decodes nothing, so it reports no tracks and holds none.
 */
public final class TrackGroupArray {

    private TrackGroupArray() {
    }
}
