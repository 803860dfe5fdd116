package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for Mapbox's OnMapReadyCallback (the Mapbox SDK needs a native renderer that cannot run
 * here): receives the map once MapView has it ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
