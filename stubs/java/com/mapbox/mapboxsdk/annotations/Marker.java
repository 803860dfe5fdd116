package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for Mapbox's Marker (the Mapbox SDK needs a native renderer that cannot run here): a
 * position with title and snippet, kept in memory by the map; not drawn.
 */
public class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;

    Marker(LatLng position, String title, String snippet) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
