/*
 * Shared base for osmdroid map screens that show messages as markers with info windows. onCreate
 * sets tile threading, a default center and zoom, and the map style URL. setupViews then has the
 * subclass build mapView2 in initMapView and adds a tap overlay that closes info windows. Back
 * presses first close any open info window, and zoomToFitMessages frames all message locations.
 */
package de.weldetia.stashcat.fragments.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.customs.MessageMarker;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.utils.AccountCleaner;
import de.weldetia.stashcat_api.model.messages.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class BaseMapFragment extends BaseContentFragment implements org.osmdroid.events.MapEventsReceiver {

  final static String TAG = BaseMapFragment.class.getSimpleName();
  /**
   * Static, so the URL from the latest onCreate is shared by all instances. Subclasses read it
   * when building their tile source.
   */
  static String mapStyleUrl;
  MapView mapView2;
  org.osmdroid.views.MapController mapController;

  /**
   * Messages keyed by id, taken from the "messagesMap" argument. zoomToFitMessages reads each
   * one's location.
   */
  Map<String, Message> messagesById;
  /**
   * Info windows registered through addInfoWindow, which canNavigateBack scans.
   */
  protected List<MessageMarker> infoWindows;
  /**
   * Set by navigateBack so that canNavigateBack then defers to the superclass even with an info
   * window open.
   */
  boolean isStopped;

  GeoPoint defaultCenter;
  int defaultZoom;

  private Map<String, String> mapStyles;

  private void closeInfoWindows() {
    for (MessageMarker iw : infoWindows) {
      if (iw.isOpen()) {
        iw.close();
      }
    }
  }

  private boolean hasOpenInfoWindow() {
    for (MessageMarker iw : infoWindows) {
      if (iw.isOpen()) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void initArguments(@NonNull Bundle arguments) {
    //noinspection unchecked
    messagesById = (HashMap<String, Message>) arguments.getSerializable("messagesMap");
  }

  @Override
  protected void setupToolbar(@NonNull AppCompatActivity appCompatActivity) {
    setHasOptionsMenu(true);
    ActionBar actionBar = appCompatActivity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setTitle(appCompatActivity.getResources().getString(R.string.map));
    }
  }

  @Override
  protected void setupViews(@NonNull View rthe_view, @NonNull Context context) {
    initMapView();

    org.osmdroid.views.overlay.MapEventsOverlay mapEventOverlay = new org.osmdroid.views.overlay.MapEventsOverlay(
        this
    );
    // Added at index 0 so the tap overlay sits below markers added later.
    mapView2.getOverlays().add(0, mapEventOverlay);
  }

  protected void addInfoWindow(MessageMarker marker) {
    infoWindows.add(marker);
  }

  @Override
  public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
    org.osmdroid.views.overlay.infowindow.InfoWindow.closeAllInfoWindowsOn(mapView2);
    return true;
  }

  @Override
  public boolean longPressHelper(GeoPoint geoPoint) {
    return false;
  }

  /**
   * Unless the screen is stopping, a back press with an open info window closes them all and keeps
   * the screen. The next back press navigates normally.
   */
  @Override
  public boolean canNavigateBack() {
    if (isStopped) {
      return super.canNavigateBack();
    }
    if (hasOpenInfoWindow()) {
      closeInfoWindows();
      return false;
    } else {
      return super.canNavigateBack();
    }
  }

  @Override
  public void navigateBack() {
    isStopped = true;
    super.navigateBack();
  }

  /**
   * Runs only after initMapView has set mapController. The snackbar has no timeout of its own, so
   * a Handler on the current thread's looper dismisses it 5000 ms later.
   */
  protected void showNoLocationsMessage() {
    if (mapController != null) {
      Snackbar snackbar = Snackbar
          .make(mapView2, R.string.no_locations_available, Snackbar.LENGTH_INDEFINITE);
      snackbar.show();
      new Handler()
          .postDelayed(
              SnackbarDismissTask.create(snackbar),
              5000
          );
    }
  }

  public abstract void initMapView();

  /**
   * Starts from sentinel bounds and widens them per message. longitudeMax ends as the smallest
   * longitude and longitudeMin as the largest, matching the east and west slots of BoundingBox.
   * Example: points at (50, 8) and (52, 10) give north 52, east 10, south 50 and west 8.
   */
  void zoomToFitMessages() {
    double latitudeMax = Integer.MIN_VALUE;
    double longitudeMax = Integer.MAX_VALUE;
    double latitudeMin = Integer.MAX_VALUE;
    double longitudeMin = Integer.MIN_VALUE;
    for (Map.Entry<String, Message> message : messagesById.entrySet()) {
      GeoPoint messageLocation = new GeoPoint(message.getValue().getLocation().getLatitude(),
          message.getValue().getLocation().getLongitude());
      if (messageLocation.getLatitude() < latitudeMin) {
        latitudeMin = messageLocation.getLatitude();
      }
      if (messageLocation.getLatitude() > latitudeMax) {
        latitudeMax = messageLocation.getLatitude();
      }
      if (messageLocation.getLongitude() < longitudeMax) {
        longitudeMax = messageLocation.getLongitude();
      }
      if (messageLocation.getLongitude() > longitudeMin) {
        longitudeMin = messageLocation.getLongitude();
      }
    }
    BoundingBox boundingBox = new BoundingBox(latitudeMax, longitudeMin,
        latitudeMin, longitudeMax);
    mapView2.zoomToBoundingBox(boundingBox, true);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Twelve threads each for downloading tiles and reading them from the file cache.
    org.osmdroid.config.Configuration.getInstance().setTileDownloadThreads((short) 12);
    org.osmdroid.config.Configuration.getInstance().setTileFileSystemThreads((short) 12);
    // Starting view that initMapView applies before any fix or fit.
    defaultCenter = new GeoPoint(51.0, 9.0);
    defaultZoom = 6;
    infoWindows = new ArrayList<>();

    // Both the URL and the applied style come from the entry named by default_map_style_bpol.
    mapStyles = AccountCleaner.getMapStyles(getActivity());
    mapStyleUrl = mapStyles.get(getString(R.string.default_map_style_bpol));
    AccountCleaner.applyMapStyle(getActivity(),
        AccountCleaner.findMapStyle(getString(R.string.default_map_style_bpol)));
  }
}
