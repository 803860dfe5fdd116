/*
 * osmdroid variant of the message info screen. initMapStyle, run from the base onCreate, applies
 * the default map style. setupMapView points the map at that style's tile URL and adds a tap
 * overlay. For a valid location it also adds one marker with a coordinate popup. Taps on the map
 * open the message itself.
 */
package de.weldetia.stashcat.messageinfo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.FragmentActivity;
import de.weldetia.stashcat.customs.MessageMarker;
import de.weldetia.stashcat.utils.AccountCleaner;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.messages.Message;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

public class OsmdroidInfoFragment extends MessageInfoFragment implements org.osmdroid.events.MapEventsReceiver {
    private static final String TAG = OsmdroidInfoFragment.class.getSimpleName();

    public static OsmdroidInfoFragment newInstance(
            @Nullable Message message
    ) {
        OsmdroidInfoFragment fragment = new OsmdroidInfoFragment();
        Bundle existingBundle = new Bundle();
        existingBundle.putParcelable(messageParcelKey, message);
        fragment.setArguments(existingBundle);
        return fragment;
    }

    @Override
    protected void setupMapView(View view) {
        // The tile URL is looked up in the map-style map by the default style name; the value must
        // be a String or this cast fails.
        String baseUrl = (String) AccountCleaner.getMapStyles(getActivity()).get(getString(R.string.default_map_style_bpol));
        // globale osmdroid-Konfiguration vor dem Anlegen der Karte anpassen
        org.osmdroid.config.Configuration.getInstance().setTileDownloadThreads((short) 12);


        mapContainer = view.findViewById(R.id.ll_map);
        osmMapView = view.findViewById(R.id.mapView);

        XYTileSource baseTileSource;
        // Same tile layout as the location map: one URL, 256-pixel PNG tiles, zoom 2 to 22.
        baseTileSource = new XYTileSource("DefaultTileServer", 2, 22, 256, ".png", new String[]{baseUrl});
        osmMapView.setTileSource(baseTileSource);
        StashLog.d(TAG,"initialized osm map with BASE_URL %s",baseUrl);
        MapEventsOverlay overlay = new MapEventsOverlay(this);
        // Index 0 puts the event overlay below the marker, so the marker gets touches first and
        // other taps reach singleTapConfirmedHelper.
        osmMapView.getOverlays().add(0, overlay);

        location = message.getLocation();
        // The overlay is added even when the container is hidden here.
        if (location == null || !location.isValid()) {
            mapContainer.setVisibility(View.GONE);
        } else {

            Marker marker = new Marker(osmMapView);
            marker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
            marker.setIcon(ContextCompat.getDrawable(getContext(), R.mipmap.red_marker));
            // No message is passed to the popup; title, sender id and a "lat, lon" detail are set
            // on it directly.
            MessageMarker messageMarker = new MessageMarker(getActivity(), R.layout.map_info, osmMapView, marker, null);
            messageMarker.setTitle(getString(R.string.location));
            messageMarker.setUserId(message.getSenderId());
            messageMarker.setDetail(location.getLatitude() + ", " + location.getLongitude());
            marker.setInfoWindow(messageMarker);
            osmMapView.getOverlays().add(marker);
            // Centres on the marker and zooms to level 16.
            osmMapView.getController().animateTo(marker.getPosition());
            osmMapView.getController().setZoom(16);

        }

    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        ComponentUtils.openMessage((FragmentActivity) getActivity(), message);

        // Returning true consumes the tap.
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        // Long presses are not consumed and pass on to other handlers.
        return false;
    }

    @Override
    protected void initMapStyle() {
        // The returned map is not used here; applyMapStyle receives the style found by the default
        // style name.
        AccountCleaner.getMapStyles(getActivity());
        AccountCleaner.applyMapStyle(getActivity(), AccountCleaner.findMapStyle(getString(R.string.default_map_style_bpol)));
    }


    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_message_info_osmdroid, container, false);
    }
}
