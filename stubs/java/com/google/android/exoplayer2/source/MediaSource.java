package com.google.android.exoplayer2.source;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.7's MediaSource (the served ExoPlayer versions lack the 2.7 API and
 * need AndroidX): the media a player prepares. The stand-in player decodes nothing; preparing
 * opens the media and reads its duration.
 */
public interface MediaSource {

    /**
     * Opens the media; returns its duration in milliseconds, or a negative value when unknown.
     *
     * @throws IOException if the media cannot be read
     */
    long prepareSource(Context context) throws IOException;
}
