/*
 * Lets the user send their current device location, shown on an osmdroid map, together with a
 * message. BaseMapFragment calls initMapView during view setup. That method configures the map
 * with the shared tile URL and starts network and GPS updates. Each fix lands in
 * onLocationChanged, which stores it in currentLocation and moves a single marker there. The apply
 * menu item returns the latest fix and text as an activity result, and updates are removed when
 * the view is destroyed.
 */
package de.weldetia.stashcat.fragments.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.customs.MessageMarker;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat_api.model.user.Location;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class SendLocationOsmdroidFragment extends BaseMapFragment implements LocationListener {

  private EditText messageInput;

  /**
   * Created on the first fix that arrives while a context is available, then repositioned on later
   * fixes.
   */
  private org.osmdroid.views.overlay.Marker locationMarker;
  private Location currentLocation;
  private MessageMarker locationInfoWindow;

  /**
   * If the marker cannot be built for lack of a context, the fix is not drawn. Otherwise each fix
   * recentres at zoom 16 and writes the coordinates as "lat, lon" into the info window, e.g.
   * "52.5, 13.4".
   */
  private void showLocation(GeoPoint location) {
    if (locationMarker == null && getContext() != null) {
      locationMarker = new org.osmdroid.views.overlay.Marker(mapView2);
      Drawable drawable = ContextCompat
          .getDrawable(getActivity(), R.mipmap.ic_circle);
      locationMarker.setIcon(drawable);

      locationInfoWindow = new MessageMarker(getActivity(),
          R.layout.map_info,
          mapView2,
          locationMarker, null);

      locationMarker.setInfoWindow(locationInfoWindow);
      mapView2.getOverlays().add(locationMarker);
      locationInfoWindow.setTitle(getString(R.string.your_current_location));
      // Registered through addInfoWindow so a back press closes it before leaving.
      locationInfoWindow.setUserId(App.getFileCache().getUserId());
      addInfoWindow(locationInfoWindow);
    }
    if (locationMarker == null) {
      return;
    }
    locationMarker.setPosition(location);
    mapController.setZoom(16);
    mapController.animateTo(location);
    locationInfoWindow.setDetail(location.getLatitude() + ", " + location.getLongitude());
  }

  private void startLocationUpdates() {
    // getActivity must be non-null here; this runs from initMapView during view setup.
    LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    if (lm != null) {
      // check for location permission
      if (PermissionUtils.checkLocationWithRequest(getActivity(), true)) {
        // register for location updates
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);
        // A 0 ms interval and 0 m distance deliver every fix either provider reports.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
        // test if gps/location service is enabled
        if (lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
          // Shown when the network provider has no last known fix.
          ReportUtils.showLocationSettingsDialog(getActivity());
        }
      }
    }
  }

  /**
   * Sends the latest device fix; there is no manual pick on this screen. Without any fix yet, the
   * settings dialog appears instead.
   */
  private void sendLocation() {
    if (currentLocation != null) {
      Bundle bundle = new Bundle();
      bundle.putParcelable("location", currentLocation);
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

  private void openExternalApp() {
    if (currentLocation != null) {
      ComponentUtils.openLocationInApp(getActivity(), currentLocation, "");
    } else {
      ReportUtils.showLocationSettingsDialog(getActivity());
    }
  }

  @Override
  public void initMapView() {
    mapView2 = (MapView) findView(R.id.mapView);
    mapController = (org.osmdroid.views.MapController) mapView2.getController();
    mapView2.setBuiltInZoomControls(false);
    mapView2.setClickable(true);
    mapView2.setMultiTouchControls(true);
    mapView2.setFlingEnabled(true);
    mapView2.setMinZoomLevel(2);

    mapController.setZoom(defaultZoom);
    mapController.setCenter(defaultCenter);

    // Tiles for zoom 2 to 22, 256 px PNG, all from mapStyleUrl as set in BaseMapFragment.onCreate.
    XYTileSource mTileSource = new XYTileSource(
        "DefaultTileServer",
        2,
        22,
        256,
        ".png",
        new String[]{mapStyleUrl}
    );
    mapView2.setTileSource(mTileSource);
    StashLog.debug(TAG, "initialized osm map with BASE_URL %s", mapStyleUrl);

    // Looked up here because initMapView is this class's only view setup.
    messageInput = (EditText) findView(R.id.message_input);

    startLocationUpdates();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_location_send, menu);
    MenuItem menuItem = menu.findItem(R.id.action_open_ext);
    menuItem.setOnMenuItemClickListener(item -> {
      openExternalApp();
      return true;
    });
    menuItem = menu.findItem(R.id.action_apply);
    menuItem.setOnMenuItemClickListener(item -> {
      sendLocation();
      return true;
    });
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_send_location_osmdroid, container, false);
  }

  @Override
  public void onDestroyView() {
    // Unregisters from both providers before the view goes, so no fix reaches a marker tied to the
    // old map view.
    if (getActivity() != null) {
      LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
      if (lm != null) {
        lm.removeUpdates(this);
      }
    }
    super.onDestroyView();
  }

  @Override
  public void onLocationChanged(android.location.Location location) {
    // Reuses one Location object, so the stored value always holds the newest fix.
    if (currentLocation == null) {
      currentLocation = new Location();
    }
    currentLocation.setLatitude(location.getLatitude());
    currentLocation.setLongitude(location.getLongitude());
    showLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
  }

  @Override
  public void onStatusChanged(String s, int i, Bundle bundle) {

  }

  @Override
  public void onProviderEnabled(String s) {

  }

  @Override
  public void onProviderDisabled(String s) {

  }
}
