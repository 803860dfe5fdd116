package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Mapbox's MapboxMap (5.x). The real map is drawn by a native renderer that cannot
 * run here. This one keeps markers and the camera (centre and zoom) in memory and draws nothing.
 * Screen positions follow Web Mercator with a 512-pixel world at zoom 0 (scaled by the display
 * density), as Mapbox uses; camera moves take effect at once. The user's location comes from the
 * platform's LocationManager.
 */
public final class MapboxMap {

    private static final double TILE_SIZE = 512;
    private static final double MAX_ZOOM = 22;
    private static final double MAX_LATITUDE = 85.05112878;
    /** How near (in dp) a tap must be to a marker to select it. */
    private static final float MARKER_TOUCH_RADIUS = 24;
    private static final String STATE_LATITUDE = "mapbox_camera_latitude";
    private static final String STATE_LONGITUDE = "mapbox_camera_longitude";
    private static final String STATE_ZOOM = "mapbox_camera_zoom";

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private Marker selectedMarker;
    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    // ---------------------------------------------------------------- markers

    public Marker addMarker(MarkerOptions markerOptions) {
        return add(markerOptions.getMarker());
    }

    public Marker addMarker(MarkerViewOptions markerOptions) {
        return add(markerOptions.getMarker());
    }

    private Marker add(Marker marker) {
        if (!markers.contains(marker)) {
            markers.add(marker);
        }
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Selects a marker of this map and shows the view the info window adapter makes for it.
     */
    public void selectMarker(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        deselectMarkers();
        selectedMarker = marker;
        View infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (infoWindow != null) {
            mapView.showInfoWindow(infoWindow);
        }
    }

    private void deselectMarkers() {
        selectedMarker = null;
        mapView.hideInfoWindow();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    // ---------------------------------------------------------------- camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition(this);
    }

    /**
     * The camera that centres the bounds at the largest zoom at which they fit inside the view
     * minus the padding (left, top, right, bottom); the current zoom while the view has no size.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double westX = mercatorX(bounds.getLonWest());
        double eastX = mercatorX(bounds.getLonEast());
        double northY = mercatorY(bounds.getLatNorth());
        double southY = mercatorY(bounds.getLatSouth());
        LatLng center = new LatLng(latitude((northY + southY) / 2), (westX + eastX) / 2 * 360 - 180);

        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double zoom = cameraPosition.zoom;
        if (width > 0 && height > 0) {
            double scale = Math.min(width / Math.max(eastX - westX, 1e-12),
                    height / Math.max(southY - northY, 1e-12));
            zoom = Math.log(scale / (TILE_SIZE * density())) / Math.log(2);
            zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
        }
        return new CameraPosition(center, zoom);
    }

    // ---------------------------------------------------------------- location

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        LocationManager manager = locationManager();
        if (manager == null) {
            return;
        }
        try {
            if (enabled) {
                for (String provider : manager.getProviders(true)) {
                    manager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
                }
            } else {
                manager.removeUpdates(locationListener);
                myLocation = null;
            }
        } catch (SecurityException e) {
            // no location permission: the location stays unknown
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.onMyLocationChangeListener = listener;
    }

    /**
     * The last location reported since location was enabled, else the newest last known location
     * of the enabled providers; null while location is disabled or unknown.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        if (myLocation == null) {
            LocationManager manager = locationManager();
            if (manager != null) {
                try {
                    for (String provider : manager.getProviders(true)) {
                        Location last = manager.getLastKnownLocation(provider);
                        if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                            myLocation = last;
                        }
                    }
                } catch (SecurityException e) {
                    // no location permission: the location stays unknown
                }
            }
        }
        return myLocation;
    }

    private LocationManager locationManager() {
        return (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // ---------------------------------------------------------------- MapView hooks

    /**
     * A tap near a marker selects it; elsewhere it closes the info window and reports the tapped
     * position to the map click listener.
     */
    void onTap(float x, float y) {
        float radius = MARKER_TOUCH_RADIUS * (float) density();
        Marker hit = null;
        double best = Double.MAX_VALUE;
        for (Marker marker : markers) {
            PointF point = toScreenLocation(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= radius && distance < best) {
                best = distance;
                hit = marker;
            }
        }
        if (hit != null) {
            selectMarker(hit);
        } else {
            if (selectedMarker != null) {
                deselectMarkers();
            }
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(fromScreenLocation(x, y));
            }
        }
    }

    void onDestroy() {
        setMyLocationEnabled(false);
    }

    void saveState(Bundle outState) {
        outState.putDouble(STATE_LATITUDE, cameraPosition.target.getLatitude());
        outState.putDouble(STATE_LONGITUDE, cameraPosition.target.getLongitude());
        outState.putDouble(STATE_ZOOM, cameraPosition.zoom);
    }

    void restoreState(Bundle savedState) {
        if (savedState.containsKey(STATE_ZOOM)) {
            cameraPosition = new CameraPosition(new LatLng(savedState.getDouble(STATE_LATITUDE),
                    savedState.getDouble(STATE_LONGITUDE)), savedState.getDouble(STATE_ZOOM));
        }
    }

    // ---------------------------------------------------------------- Web Mercator

    private double density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    private double worldSize() {
        return TILE_SIZE * density() * Math.pow(2, cameraPosition.zoom);
    }

    private PointF toScreenLocation(LatLng latLng) {
        double world = worldSize();
        LatLng target = cameraPosition.target;
        double x = (mercatorX(latLng.getLongitude()) - mercatorX(target.getLongitude())) * world;
        double y = (mercatorY(latLng.getLatitude()) - mercatorY(target.getLatitude())) * world;
        return new PointF((float) (x + mapView.getWidth() / 2.0), (float) (y + mapView.getHeight() / 2.0));
    }

    private LatLng fromScreenLocation(float x, float y) {
        double world = worldSize();
        LatLng target = cameraPosition.target;
        double worldX = mercatorX(target.getLongitude()) + (x - mapView.getWidth() / 2.0) / world;
        double worldY = mercatorY(target.getLatitude()) + (y - mapView.getHeight() / 2.0) / world;
        double longitude = worldX * 360 - 180;
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        return new LatLng(latitude(Math.max(0, Math.min(1, worldY))), longitude);
    }

    /** World x of a longitude: 0 at 180 W, 1 at 180 E. */
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** World y of a latitude: 0 at the north edge, 1 at the south edge. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    // ---------------------------------------------------------------- listener types

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
