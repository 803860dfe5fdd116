/*
 * Shows location messages on an osmdroid map using state held by BaseMapFragment. newInstance and
 * createBundle pack the message map into the arguments the same way as the Mapbox variant.
 * initMapView configures the map view, controller and tile source. Half a second later,
 * hasOpenInfoWindow places one marker with a MessageMarker popup per message. It then either zooms
 * to a single point or, two seconds later, calls zoomToFitMessages.
 */
package de.weldetia.stashcat.fragments.location;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.customs.MessageMarker;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.messages.Message;

import java.util.HashMap;
import java.util.Map;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class OsmdroidFragment extends BaseMapFragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of this fragment.
     */
    public static OsmdroidFragment newInstance(Bundle existingBundle, HashMap<String, Message> serializableExtra) {
        // A null bundle is replaced; otherwise the caller's bundle itself receives the
        // "messagesMap" entry and becomes the arguments.
        if (existingBundle == null) {
            existingBundle = new Bundle();
        }
        OsmdroidFragment fragment = new OsmdroidFragment();

        // die Nachrichten mit den orten kommen via Serializable
        existingBundle.putSerializable("messagesMap", serializableExtra);
        fragment.setArguments(existingBundle);

        return fragment;
    }

    /**
     * Returns the target-fragment wrapper: the class under "targetFragment" and the filled
     * arguments under "params".
     */
    public static Bundle createBundle(Bundle existingBundle, HashMap<String, Message> serializableExtra) {
        if (existingBundle == null) {
            existingBundle = new Bundle();
        }

        // die Nachrichten mit den orten kommen via Serializable
        existingBundle.putSerializable("messagesMap", serializableExtra);

        Bundle targetBundle = new Bundle();
        targetBundle.putSerializable("targetFragment", OsmdroidFragment.class);
        targetBundle.putBundle("params", existingBundle);
        return targetBundle;
    }

    /**
     * Runs from a delayed post, so the fragment may already be detached; a null activity ends it
     * without touching the map.
     */
    private void hasOpenInfoWindow(){
        if (getActivity() == null) {
            return;
        }
        // es sind Nachrichten zum Anzeigen vorhanden
        if (messagesById != null) {
            // An empty map shows the no-locations message; a null map, by contrast, shows nothing.
            if (messagesById.size() > 0) {
                // wir setzen die Marker - für jede Nachricht einen Marker
                GeoPoint lastSetP = null;
                for (Map.Entry<String, Message> entry : messagesById.entrySet()) {

                    double lat = entry.getValue().getLocation().getLatitude();
                    double lon = entry.getValue().getLocation().getLongitude();
                    String messageId = entry.getKey();
                    lastSetP = new GeoPoint(lat, lon);

                    Marker marker = new Marker(mapView2);
                    marker.setPosition(lastSetP);
                    // The message id is kept on the marker and used right after to fetch the
                    // message for its MessageMarker popup.
                    marker.setRelatedObject(messageId);
                    marker.setIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.red_marker));

                    MessageMarker messageMarker = new MessageMarker(getActivity(), R.layout.map_info, mapView2, marker, messagesById.get(marker.getRelatedObject()));
                    marker.setInfoWindow(messageMarker);
                    addInfoWindow(messageMarker);

                    mapView2.getOverlays().add(marker);
                }
                // nur ein Marker wird gesetzt kein zoomToSpan - nur zoom (mapController)
                if (messagesById.size() == 1) {
                    mapController.setZoom(16);
                    mapController.animateTo(lastSetP);

                    // mehr als 1 Marker also muss gezoomt werden.
                } else if (messagesById.size() > 1) {
                    // With several markers the fit is deferred by 2000 ms on a Handler bound to
                    // the current thread's looper, rather than run at once.
                    new Handler().postDelayed(
                            () -> {
                                zoomToFitMessages();
                            }
                            , 2000);
                }
            } else {
                showNoLocationsMessage();
            }
        }
    }



    @Override
    public void initMapView() {
        mapView2 = (MapView) findView(R.id.mapView);


        mapController = (MapController) mapView2.getController();
        mapView2.setBuiltInZoomControls(true);
        mapView2.setClickable(true);
        mapView2.setMultiTouchControls(true);

        mapView2.setFlingEnabled(true);
        // Zoom below 2 is blocked, matching the minimum level of the tile source built below.
        mapView2.setMinZoomLevel(2);
        mapController.setCenter(defaultCenter);
        mapController.setZoom(defaultZoom);

        XYTileSource baseTileSource;
        // One tile server, mapStyleUrl, serving 256-pixel PNG tiles for zoom levels 2 to 22.
        baseTileSource = new XYTileSource("DefaultTileServer", 2, 22, 256, ".png", new String[]{mapStyleUrl});
        mapView2.setTileSource(baseTileSource);
        StashLog.d(TAG,"initialized osm map with BASE_URL %s",mapStyleUrl);

        // Markers are placed 500 ms after setup rather than immediately; hasOpenInfoWindow checks
        // for a detached fragment when it finally runs.
        new Handler().postDelayed(this::hasOpenInfoWindow, 500);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the map menu after the base class menu.
        inflater.inflate(R.menu.menu_map_view, menu);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates the osmdroid layout that initMapView searches for mapView.
        return inflater.inflate(R.layout.fragment_map_view_osmdroid, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
