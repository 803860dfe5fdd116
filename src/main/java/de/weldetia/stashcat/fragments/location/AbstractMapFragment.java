/*
 * Base for screens built on a Mapbox map view. It sets up the map SDK with the app's key before
 * any view exists, makes the action bar a close-style bar, and forwards each fragment lifecycle
 * event to mapView. Subclasses assign mapView and supply the title, and each forward is skipped
 * while mapView is null.
 */
package de.weldetia.stashcat.fragments.location;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.MapView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseContentFragment;

abstract public class AbstractMapFragment extends BaseContentFragment {

  protected MapView mapView;
  protected ActionBar actionBar;

  @Override
  protected void setupToolbar(@NonNull AppCompatActivity appCompatActivity) {
    setHasOptionsMenu(true);
    // The activity must be a TopBarActivity or this cast fails. setActionBarTitle runs only when
    // an action bar exists, so implementations may use actionBar without a null check.
    actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowCustomEnabled(false);
      setActionBarTitle();
    }
  }

  /**
   * Called from setupToolbar once the bar is configured.
   */
  abstract public void setActionBarTitle();

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Mapbox needs this instance before a MapView is inflated, and onCreate runs ahead of
    // onCreateView.
    Mapbox.getInstance(getActivity(), getString(R.string.mapbox_api_key));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (mapView != null) {
      // MapView expects each of these lifecycle calls from its host. Its destroy follows the
      // fragment's view, not the fragment.
      mapView.onDestroy();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) {
      mapView.onLowMemory();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mapView != null) {
      mapView.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mapView != null) {
      mapView.onResume();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      mapView.onSaveInstanceState(outState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (mapView != null) {
      mapView.onStart();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mapView != null) {
      mapView.onStop();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
