package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Stand-in for ExoPlayer 2.7's SimpleExoPlayerView (the served ExoPlayer versions lack the 2.7 API
 * and need AndroidX). It renders no video: it shows the default artwork, and a touch toggles the
 * (undrawn) playback controls, reported to the visibility listener as the real view does.
 */
public class SimpleExoPlayerView extends FrameLayout {

    private final ImageView artworkView;
    private SimpleExoPlayer player;
    private PlaybackControlView.VisibilityListener controllerVisibilityListener;
    private boolean controllerVisible;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        artworkView = new ImageView(context);
        artworkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(artworkView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        this.controllerVisibilityListener = listener;
    }

    public void setDefaultArtwork(Bitmap defaultArtwork) {
        artworkView.setImageBitmap(defaultArtwork);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        controllerVisible = !controllerVisible;
        if (controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChange(controllerVisible ? View.VISIBLE : View.GONE);
        }
        performClick();
        return true;
    }
}
