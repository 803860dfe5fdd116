package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.7's DefaultTrackSelector (the served ExoPlayer versions lack the 2.7
 * API and need AndroidX). The stand-in player decodes no tracks, so nothing is selected.
 */
public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
