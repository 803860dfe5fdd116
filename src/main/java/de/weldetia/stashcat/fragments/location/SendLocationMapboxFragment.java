/*
 * Lets the user pick a location on a Mapbox map and return it with a message to the calling
 * activity. The map starts at the device position from its own location layer. Until the user taps
 * the map, location changes keep updating selectedLocation; a tap moves the marker there and
 * detaches that listener. The apply menu item returns location and text as an activity result, and
 * the other item opens the location in an external app. Without a location, both show the location
 * settings dialog.
 */
package de.weldetia.stashcat.fragments.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat_api.model.user.Location;

public class SendLocationMapboxFragment extends AbstractMapFragment {

  private EditText messageInput;
  private Location selectedLocation;

  /**
   * The result extras are "location" and "message". The activity finishes only if it is still
   * attached.
   */
  private void sendLocation() {
    if (selectedLocation != null) {
      Bundle bundle = new Bundle();
      bundle.putParcelable("location", selectedLocation);
      bundle.putString("message", messageInput.getText().toString());
      final Intent data = new Intent();
      data.putExtras(bundle);
      Activity a = getActivity();
      if (a != null) {
        a.setResult(Activity.RESULT_OK, data);
        a.finish();
      }
    } else {
      ReportUtils.showLocationSettingsDialog(getActivity());
    }
  }

  private void openInExternalApp() {
    if (selectedLocation != null) {
      ComponentUtils.openLocationInApp(getActivity(), selectedLocation, "");
    } else {
      ReportUtils.showLocationSettingsDialog(getActivity());
    }
  }

  /**
   * Created once and reused. Each change copies the coordinates into selectedLocation, which is
   * created empty first even when the update is null.
   */
  private MapboxMap.OnMyLocationChangeListener getLocationListener() {
    if (locationListener == null) {
      locationListener = location -> {
        if (selectedLocation == null) {
          selectedLocation = new Location();
        }
        if (location != null) {
          selectedLocation.setLatitude(location.getLatitude());
          selectedLocation.setLongitude(location.getLongitude());
        }
      };
    }
    return locationListener;
  }

  private MapboxMap.OnMyLocationChangeListener locationListener;

  @Override
  protected void initArguments(@NonNull Bundle arguments) {
  }

  @Override
  protected void setupToolbar(@NonNull AppCompatActivity appCompatActivity) {
    super.setupToolbar(appCompatActivity);
    // Resize mode shrinks the layout so the message field stays above the keyboard.
    appCompatActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  protected void setupViews(@NonNull View rootView, @NonNull Context context) {
    messageInput = (EditText) findView(R.id.message_input);
    mapView = (MapView) findView(R.id.mapView);
    // Returning false leaves every touch to the map's own handling.
    mapView.setOnTouchListener((v, event) -> false);
  }

  @Override
  protected void restoreState(Bundle savedInstanceState) {
    super.restoreState(savedInstanceState);

    // MapView needs its onCreate call before the map is requested.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(mapboxMap -> {
      // Enable location
      mapboxMap.setMyLocationEnabled(true);
      mapboxMap.setOnMyLocationChangeListener(getLocationListener());
      // Test location
      android.location.Location loc = mapboxMap.getMyLocation();
      // With no known position, the user is prompted for location settings and the map gets no
      // marker or click handling.
      if (loc == null) {
        ReportUtils.showLocationSettingsDialog(getActivity());
      } else {
        LatLng position = new LatLng(
            loc.getLatitude(),
            loc.getLongitude());
        selectedLocation = new Location(position.getLatitude(), position.getLongitude());
        MarkerViewOptions currentLocation = new MarkerViewOptions()
            .position(position)
            .title(getString(R.string.your_location));
        mapboxMap.addMarker(currentLocation);

        Marker marker = currentLocation.getMarker();
        mapboxMap.selectMarker(marker);

        // A tap moves only the marker created above, matched by identity. The location listener is
        // then removed so later fixes no longer overwrite the chosen point.
        mapboxMap.setOnMapClickListener(point -> {
          for (Marker m : mapboxMap.getMarkers()) {
            if (m == marker) {
              m.setPosition(point);

              // set location
              selectedLocation = new Location(point.getLatitude(), point.getLongitude());
              mapboxMap.setOnMyLocationChangeListener(null);
              mapboxMap.selectMarker(m);
              break;
            }
          }
        });
        // Centres on the starting position at zoom 15.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));

      }
    });
  }

  /**
   * Finishes without setting a result, so the caller receives RESULT_CANCELED.
   */
  @Override
  public void navigateBack() {
    Activity a = getActivity();
    if (a != null) {
      a.finish();
    }
  }

  @Override
  public void setActionBarTitle() {
    actionBar.setTitle(getString(R.string.nav_item_use_location));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clears items added by super so only this screen's menu shows.
    menu.clear();
    inflater.inflate(R.menu.menu_location_send, menu);
    MenuItem menuItem = menu.findItem(R.id.action_open_ext);
    menuItem.setOnMenuItemClickListener(item -> {
      openInExternalApp();
      return true;
    });
    menuItem = menu.findItem(R.id.action_apply);
    menuItem.setOnMenuItemClickListener(item -> {
      sendLocation();
      return true;
    });
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_send_location_mapbox, container, false);
  }
}
