package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Stand-in for ExoPlayer 2.7's AdaptiveTrackSelection (the served ExoPlayer versions lack the 2.7
 * API and need AndroidX). The stand-in player decodes no tracks, so nothing is selected.
 */
public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
