/*
 * Mapbox variant of the message info screen. It initialises the Mapbox SDK before inflating its
 * layout and shows one marker at the message's location. It forwards each lifecycle event to the
 * MapView only when the location is valid, since only then has the MapView been created and
 * started.
 */
package de.weldetia.stashcat.messageinfo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.FragmentActivity;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.model.messages.Message;

public class MapboxInfoFragment extends MessageInfoFragment {

    /**
     * True after onStop, so the next onStart restarts the map; false otherwise, because
     * setupMapView has already started it.
     */
    private boolean mapStopped;


    public static MapboxInfoFragment newInstance(
            @Nullable Message message
    ) {
        MapboxInfoFragment fragment = new MapboxInfoFragment();
        Bundle existingBundle = new Bundle();
        // Stored under the key that initArguments in the base class reads back.
        existingBundle.putParcelable(messageParcelKey, message);
        fragment.setArguments(existingBundle);
        return fragment;
    }

    @Override
    protected void setupMapView(View view) {
        mapContainer = view.findViewById(R.id.ll_map);
        mapView = view.findViewById(R.id.mapView);

        location = message.getLocation();
        // An absent or invalid location hides the map container and never calls onCreate, which is
        // why every lifecycle forward below checks the same condition.
        if (location == null || !location.isValid()) {
            mapContainer.setVisibility(View.GONE);
        } else {
            // No saved state is passed, and onStart is called here once; mapStopped keeps onStart
            // from repeating it.
            mapView.onCreate(null);
            mapView.onStart();
            mapView.getMapAsync(map -> {
                LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                map.addMarker(new MarkerOptions().position(pos));
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));

                // A tap anywhere on the map opens the message; the activity must be the app's
                // FragmentActivity for this cast.
                map.setOnMapClickListener(latLng ->
                        ComponentUtils.openMessage((FragmentActivity) getActivity(), message));
            });
        }

    }

    @Override
    protected void initMapStyle() {
        // Mapbox braucht hier keine Vorbereitung
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The SDK instance is created with the API key before the layout holding the MapView is
        // inflated.
        Mapbox.getInstance(getActivity(),
                getString(R.string.mapbox_api_key));

        return inflater.inflate(R.layout.fragment_message_info_mapbox, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null && location != null && location.isValid())
            mapView.onDestroy();
        // Reset so a recreated view does not receive an extra onStart.
        mapStopped = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null && location != null && location.isValid())
            mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null && location != null && location.isValid())
            mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null && location != null && location.isValid())
            mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapStopped && mapView != null && location != null && location.isValid())
            mapView.onStart();
        mapStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null && location != null && location.isValid())
            mapView.onStop();
        mapStopped = true;
    }


}
