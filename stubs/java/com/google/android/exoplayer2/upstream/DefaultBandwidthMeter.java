package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.7's DefaultBandwidthMeter (the served ExoPlayer versions lack the 2.7
 * API and need AndroidX). The stand-in player only plays local files, so no bandwidth is measured.
 */
public final class DefaultBandwidthMeter {

    public DefaultBandwidthMeter() {
    }
}
