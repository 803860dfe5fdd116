package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for Mapbox's MarkerViewOptions (the Mapbox SDK needs a native renderer that cannot run
 * here). getMarker returns one marker per options object: the one MapboxMap.addMarker adds, so
 * callers can find it again among the map's markers.
 */
public class MarkerViewOptions {

    private LatLng position;
    private String title;
    private Marker marker;

    public MarkerViewOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerViewOptions title(String title) {
        this.title = title;
        return this;
    }

    public Marker getMarker() {
        if (marker == null) {
            if (position == null) {
                throw new IllegalStateException("Marker has no position");
            }
            marker = new Marker(position, title, null);
        }
        return marker;
    }
}
