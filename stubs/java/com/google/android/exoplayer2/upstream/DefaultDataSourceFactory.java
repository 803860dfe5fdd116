package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.7's DefaultDataSourceFactory (the served ExoPlayer versions lack the
 * 2.7 API and need AndroidX). The stand-in media source reads local files and content URIs
 * through the ContentResolver itself, so this factory needs none of its arguments.
 */
public final class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
