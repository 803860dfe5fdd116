package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Mapbox's MapView (5.x). The real view draws the map with a native OpenGL renderer
 * that cannot run here. This one draws no map: it holds a MapboxMap that keeps markers and camera
 * in memory, hands it to getMapAsync callbacks on the main thread, turns single taps into marker
 * selection or map clicks, and shows the info window view of the selected marker as its child.
 */
public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final GestureDetector gestureDetector;
    private View infoWindow;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mapboxMap.onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mapboxMap.restoreState(savedInstanceState);
        }
    }

    /** Nothing to start: there is no renderer. */
    public void onStart() {
    }

    /** Nothing to resume: there is no renderer. */
    public void onResume() {
    }

    /** Nothing to pause: there is no renderer. */
    public void onPause() {
    }

    /** Nothing to stop: there is no renderer. */
    public void onStop() {
    }

    /** Nothing to free: no tiles are cached. */
    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        mapboxMap.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapboxMap.saveState(outState);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    void showInfoWindow(View view) {
        hideInfoWindow();
        infoWindow = view;
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }
}
