package com.mapbox.mapboxsdk.geometry;

/**
 * Stand-in for Mapbox's LatLng (the Mapbox SDK needs a native renderer that cannot run here):
 * a geographic position in degrees.
 */
public class LatLng {

    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
