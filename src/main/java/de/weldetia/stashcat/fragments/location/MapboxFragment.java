/*
 * Shows a set of location messages on a Mapbox map. The message map travels in the fragment
 * arguments under "messagesMap". newInstance writes it there directly, and createBundle writes it
 * nested under "params". initArguments reads it back. Once the map is ready, restoreState adds one
 * marker per entry, then either zooms on a lone point or eases the camera to a box around all
 * points. Each marker's title is its map key, and the shared info window adapter uses that key to
 * look the message up again for its popup.
 */
package de.weldetia.stashcat.fragments.location;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.customs.RoundedImageView;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.Location;
import de.weldetia.stashcat_api.model.user.User;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MapboxFragment extends AbstractMapFragment {

    /**
     * Filled only by initArguments and null until then; restoreState and the info window adapter
     * both dereference it.
     */
    private Map<String, Message> messages;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of this fragment.
     */
    public static MapboxFragment newInstance(Bundle existingBundle, HashMap<String, Message> serializableExtra) {
        // A null bundle is replaced; a given one is written into in place, so the caller's bundle
        // gains the "messagesMap" entry.
        if (existingBundle == null) {
            existingBundle = new Bundle();
        }
        MapboxFragment fragment = new MapboxFragment();

        // die Nachrichten mit den orten kommen via Serializable
        existingBundle.putSerializable("messagesMap", serializableExtra);
        fragment.setArguments(existingBundle);

        return fragment;
    }

    /**
     * Unlike newInstance this creates no fragment. It returns an outer bundle naming
     * MapboxFragment under "targetFragment", with the arguments nested under "params", for code
     * that instantiates the fragment itself.
     */
    public static Bundle createBundle(Bundle existingBundle, HashMap<String, Message> serializableExtra) {
        if (existingBundle == null) {
            existingBundle = new Bundle();
        }

        // die Nachrichten mit den orten kommen via Serializable
        existingBundle.putSerializable("messagesMap", serializableExtra);

        Bundle targetBundle = new Bundle();
        targetBundle.putSerializable("targetFragment", MapboxFragment.class);
        targetBundle.putBundle("params", existingBundle);
        return targetBundle;
    }

    /**
     * Built lazily once and then reused, so restoreState can set it for every marker without
     * creating a new adapter each time.
     */
    private MapboxMap.InfoWindowAdapter infoWindowAdapter;

    /**
     * Builds each popup from the map_info layout. The title is the sender name, the detail is the
     * sent time, and the logo is the sender image with a person placeholder. Tapping the touch
     * area opens the marker position in a map app.
     */
    private MapboxMap.InfoWindowAdapter getInfoWindowAdapter() {
        if (infoWindowAdapter == null) {
            infoWindowAdapter = marker -> {
                getContext();
                final LayoutInflater inflater = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.map_info, null);

                final TextView title = view.findViewById(R.id.title);
                final TextView detail = view.findViewById(R.id.detail);
                final RoundedImageView logo = view.findViewById(R.id.logo);
                final VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_person_48dp, null);
                final RelativeLayout touchArea = view.findViewById(R.id.touchArea);

                // The marker title must be a key of messages; a marker without a matching entry
                // yields a null message here.
                Message message = messages.get(marker.getTitle());
                final User user = UserManager.INSTANCE.getUser(message.getSenderId());

                Calendar cal = Calendar.getInstance();
                cal.setTime(message.getSentDate());
                // Calendar.MONTH is zero-based, so a message sent in March yields 2 and is passed
                // as 3. Day, year, hour (0 to 23) and minute go in unchanged.
                String datetimestring = getString(R.string.date_time_string,
                        cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE)
                );

                String username = RandomStrings.getUserName(message.getSenderId());
                title.setText(username);
                detail.setText(datetimestring);
                logo.setImageDrawable(drawable);
                ImageLoader.loadUserImage(new ImageRequest.ImageRequestBuilder(logo, this.getContext())
                        .placeholder(R.drawable.ic_person_48dp).build(), user, false);

                touchArea.setOnClickListener(v -> {
                    LatLng position = marker.getPosition();

                    // The label handed to the external map is the literal "position" unless the
                    // file cache says user names are shown.
                    String label = !App.getFileCache().isUserNameShown() ? "position" : username;
                    ComponentUtils.openLocationInApp(getActivity(), new Location(position.getLatitude(), position.getLongitude()), label);
                });

                return view;
            };
        }
        return infoWindowAdapter;
    }

    @Override
    protected void initArguments(@NonNull Bundle existingBundle) {
        // Unchecked cast: the value must be the HashMap stored by newInstance or createBundle.
        messages = (HashMap<String, Message>) existingBundle.getSerializable("messagesMap");
    }

    @Override
    protected void setupViews(@NonNull View view, @NonNull Context appContext) {
        // mapView must be assigned here before restoreState, which forwards onCreate to it and
        // requests the map.
        mapView = (MapView) findView(R.id.mapView);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(map -> {

            // NaN marks "no bounds yet"; the first point of a multi-point set replaces all four
            // edges.
            double north = Double.NaN, south = Double.NaN, east = Double.NaN, west = Double.NaN;

            for (Map.Entry<String, Message> entry : messages.entrySet()) {

                double lat = entry.getValue().getLocation().getLatitude();
                double lon = entry.getValue().getLocation().getLongitude();

                Calendar cal = Calendar.getInstance();
                cal.setTime(entry.getValue().getSentDate());
                String datetimestring = getString(R.string.date_time_string,
                        cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE)
                );

                // The key becomes the title so the info window adapter can find the message again;
                // that adapter does not read the snippet.
                String title = entry.getKey();
                LatLng latLng = new LatLng(lat, lon);

                map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(title)
                        .snippet(datetimestring));

                map.setInfoWindowAdapter(getInfoWindowAdapter());

                // Eine einzelne Position wird groß rangezoomt dargestellt.
                if (messages.size() == 1) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                }

                // Wenn die Liste größer als 1 ist, dann werden alle elemente in einen bounds
                // eingeschlossen.
                else {
                    // Worked example with latitudes 50, 52 and 48: the first point sets north and
                    // south to 50, then 52 raises north, then 48 lowers south, leaving the box 48
                    // to 52.
                    if (Double.isNaN(north) && Double.isNaN(east)) {
                        north = lat;
                        south = lat;
                        east = lon;
                        west = lon;
                    } else {
                        if (north < lat) north = lat;
                        else if (south > lat) south = lat;

                        if (east < lon) east = lon;
                        else if (west > lon) west = lon;
                    }
                }

            }

            // Single-message sets were already zoomed inside the loop; only larger sets get a
            // bounds camera.
            if (messages.size() > 1) {
                // fester Kartenausschnitt, falls keine Grenzen ermittelt wurden
                if (Double.isNaN(north) && Double.isNaN(east)) {
                    north = 55;
                    east = 6;
                    south = 47;
                    west = 15;
                }

                // The north-east and south-west corners define the box; 100 is the padding and
                // 10000 the easing duration in milliseconds.
                map.easeCamera(CameraUpdateFactory
                        .newLatLngBounds(new LatLngBounds.Builder()
                                .include(new LatLng(north, east))
                                .include(new LatLng(south, west))
                                .build(), 100), 10000);
            }

        });

    }

    @Override
    public void setActionBarTitle() {
        actionBar.setTitle(getContext().getResources().getString(R.string.map));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the map menu on top of whatever the base class puts in.
        inflater.inflate(R.menu.menu_map_view, menu);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the Mapbox layout whose mapView id setupViews looks up.
        return inflater.inflate(R.layout.fragment_map_view_mapbox, container, false);
    }

}
