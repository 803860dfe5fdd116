package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.7's TrackSelectionArray (the served ExoPlayer versions lack the 2.7 API
 * and need AndroidX). The stand-in player decodes nothing, so it selects no tracks and holds none.
 */
public final class TrackSelectionArray {

    private TrackSelectionArray() {
    }
}
