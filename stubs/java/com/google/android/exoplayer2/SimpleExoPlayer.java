/*
 * Runs a clock-driven position instead of playing media. The state goes from IDLE to BUFFERING,
 * then to READY, or back to IDLE on error, and a delayed runnable sets ENDED. Unlike ExoPlayer, it
 * never calls onTracksChanged.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.7's SimpleExoPlayer (the served ExoPlayer versions lack the 2.7 API and
 * need AndroidX). It decodes and renders nothing. prepare opens the media (BUFFERING, then READY,
 * or an error and IDLE); while READY and set to play, the position runs with the clock and
 * playback ENDS when it reaches a known duration. Events reach the listeners on the thread that
 * made the player, as in ExoPlayer.
 */
public class SimpleExoPlayer implements Player {

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = this::onEndOfMedia;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = -1;
    /** Position at positionTimeMs (elapsed realtime). */
    private long positionMs;
    private long positionTimeMs;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void prepare(MediaSource mediaSource) {
        handler.removeCallbacksAndMessages(null);
        durationMs = -1;
        setPosition(0);
        setPlaybackState(STATE_BUFFERING);
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        handler.post(() -> {
            IOException error = null;
            try {
                durationMs = mediaSource.prepareSource(context);
            } catch (IOException e) {
                error = e;
            }
            for (EventListener listener : listeners) {
                listener.onLoadingChanged(false);
            }
            if (error != null) {
                ExoPlaybackException exception = new ExoPlaybackException(error);
                for (EventListener listener : listeners) {
                    listener.onPlayerError(exception);
                }
                setPlaybackState(STATE_IDLE);
            } else {
                setPlaybackState(STATE_READY);
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        setPosition(getCurrentPosition());
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        scheduleEndOfMedia();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Seeking jumps straight to the clamped position, and from ENDED straight back to READY, where
     * ExoPlayer passes through BUFFERING. For example, with duration 10000, seekTo(12000) gives
     * 10000 and the player stays ENDED.
     */
    public void seekTo(long positionMs) {
        setPosition(durationMs >= 0 ? Math.min(Math.max(0, positionMs), durationMs) : Math.max(0, positionMs));
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        if (playbackState == STATE_ENDED && (durationMs < 0 || this.positionMs < durationMs)) {
            setPlaybackState(STATE_READY);
        } else {
            scheduleEndOfMedia();
        }
    }

    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - positionTimeMs;
        return durationMs >= 0 ? Math.min(position, durationMs) : position;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private boolean isPlaying() {
        return playbackState == STATE_READY && playWhenReady;
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        this.positionTimeMs = SystemClock.elapsedRealtime();
    }

    private void setPlaybackState(int playbackState) {
        setPosition(getCurrentPosition());
        this.playbackState = playbackState;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        scheduleEndOfMedia();
    }

    private void scheduleEndOfMedia() {
        handler.removeCallbacks(endOfMedia);
        if (isPlaying() && durationMs >= 0) {
            handler.postDelayed(endOfMedia, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void onEndOfMedia() {
        setPosition(durationMs);
        setPlaybackState(STATE_ENDED);
    }
}
