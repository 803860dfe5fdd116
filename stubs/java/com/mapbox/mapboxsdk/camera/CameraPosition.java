package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for Mapbox's CameraPosition (the Mapbox SDK needs a native renderer that cannot run
 * here): the map centre and zoom level kept by the stand-in MapboxMap.
 */
public final class CameraPosition {

    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
