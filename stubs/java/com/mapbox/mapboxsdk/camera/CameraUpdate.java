package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Stand-in for Mapbox's CameraUpdate (the Mapbox SDK needs a native renderer that cannot run
 * here): computes the camera position a map moves to.
 */
public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
