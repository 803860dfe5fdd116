package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.7's ExoPlaybackException (the served ExoPlayer versions lack the 2.7
 * API and need AndroidX): a playback failure, here always one of the media source.
 */
public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
