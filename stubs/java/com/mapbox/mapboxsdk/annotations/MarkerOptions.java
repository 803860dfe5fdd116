package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for Mapbox's MarkerOptions (the Mapbox SDK needs a native renderer that cannot run
 * here): builds the Marker that MapboxMap.addMarker adds.
 */
public class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public Marker getMarker() {
        if (position == null) {
            throw new IllegalStateException("Marker has no position");
        }
        return new Marker(position, title, snippet);
    }
}
