package com.mapbox.mapboxsdk.geometry;

/**
 * Stand-in for Mapbox's LatLngBounds (the Mapbox SDK needs a native renderer that cannot run
 * here): the smallest box holding the included positions.
 */
public class LatLngBounds {

    private final double north;
    private final double south;
    private final double east;
    private final double west;

    private LatLngBounds(double north, double south, double east, double west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }

    public double getLatNorth() {
        return north;
    }

    public double getLatSouth() {
        return south;
    }

    public double getLonEast() {
        return east;
    }

    public double getLonWest() {
        return west;
    }

    public static final class Builder {

        private double north = Double.NaN;
        private double south = Double.NaN;
        private double east = Double.NaN;
        private double west = Double.NaN;

        public Builder include(LatLng latLng) {
            if (Double.isNaN(north)) {
                north = south = latLng.getLatitude();
                east = west = latLng.getLongitude();
            } else {
                north = Math.max(north, latLng.getLatitude());
                south = Math.min(south, latLng.getLatitude());
                east = Math.max(east, latLng.getLongitude());
                west = Math.min(west, latLng.getLongitude());
            }
            return this;
        }

        public LatLngBounds build() {
            // This stub builds from a single position (a zero-size box) and throws
            // IllegalStateException only for none; Mapbox's builder throws
            // InvalidLatLngBoundsException for fewer than two.
            if (Double.isNaN(north)) {
                throw new IllegalStateException("Cannot create a LatLngBounds from no positions");
            }
            return new LatLngBounds(north, south, east, west);
        }
    }
}
