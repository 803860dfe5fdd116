package de.weldetia.stashcat.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat_api.request.user.BooleanStatusRequest;

/**
 * Privacy switches: online and read state are sent to the server, while location sharing is stored
 * locally and needs the location permission.
 */
public class PrivacyFragment extends BaseFragment {
    private String logTag = this.getClass().getSimpleName();

    private SwitchCompat onlineStateSwitch;
    private SwitchCompat readStateSwitch;
    private SwitchCompat locationSwitch;

    /**
     * One listener for all three switches, dispatching by identity. It fires both for user taps
     * and for programmatic setChecked calls that change the state.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
            if (compoundButton == onlineStateSwitch) {
                updateOnlineState();
            } else if (compoundButton == readStateSwitch) {
                updateReadState();
            } else if (compoundButton == locationSwitch) {
                updateUseLocation();
            }
        }
    };

    /**
     * The switch already shows the new value. On success that value is re-applied and cached; on
     * error the message is shown and the switch is turned back.
     */
    private void updateOnlineState() {
        final boolean checked = onlineStateSwitch.isChecked();

        final BooleanStatusRequest request = new BooleanStatusRequest(checked);
        apiClient.getAccountApi().toggleOnlineStatus(request, success -> {
            // When the call reports false, neither the switch nor the cached flag changes.
            if (success) {
                setSwitchChecked(onlineStateSwitch, checked);
                App.getFileCache().setOnlineStateVisible(checked);
            }
        }, error -> {
            ComponentUtils.handleApiError(error);
            // Reverting bypasses the attached listener, so it sends no further request.
            setSwitchCheckedSilently(onlineStateSwitch, !checked);
        });
    }

    /**
     * Used for every switch despite the parameter name. The change runs through
     * ViewUtils.runSafely with the host activity, since callers include API callbacks and the
     * permission result.
     */
    private void setSwitchChecked(final SwitchCompat onlineStateSwitch, boolean checked) {
        ViewUtils.runSafely(getActivity(), () -> onlineStateSwitch.setChecked(checked));
    }

    private void setSwitchCheckedSilently(final SwitchCompat switchCompat, boolean checked) {
        ViewUtils.runSafely(getActivity(), () -> {
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(checked);
            switchCompat.setOnCheckedChangeListener(switchListener);
        });
    }

    private void updateReadState() {
        final boolean checked = readStateSwitch.isChecked();

        final BooleanStatusRequest request = new BooleanStatusRequest(checked);
        // Same flow as updateOnlineState, for read-state visibility.
        apiClient.getAccountApi().toggleReadStatus(request, success -> {
            if (success) {
                setSwitchChecked(readStateSwitch, checked);
                App.getFileCache().setReadStateVisible(checked);
            }
        }, error -> {
            ComponentUtils.handleApiError(error);
            setSwitchCheckedSilently(readStateSwitch, !checked);
        });
    }


    private void updateUseLocation() {
        final boolean checked = locationSwitch.isChecked();
        // The preference is saved before the permission request; onRequestPermissionsResult later
        // overwrites it with the permission outcome.
        App.getFileCache().setLocationSharingEnabled(checked);
        if (checked) {
            PermissionUtils.checkLocationWithRequest(getActivity(), true);
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preferences_privacy, container, false);
        return rootView;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.</p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow goes back through navigateBack.
                navigateBack();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The switch and the stored flag both follow the permission result, so a denial turns
        // sharing off again.
        boolean checked = PermissionUtils.isLocationResultGranted(requestCode, permissions, grantResults);
        setSwitchChecked(locationSwitch, checked);

        App.getFileCache().setLocationSharingEnabled(checked);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_privacy));
            actionBar.setDisplayShowCustomEnabled(false);


            onlineStateSwitch = (SwitchCompat) findView(R.id.switch_online_state);
            // Each state is set before its listener is attached, so loading the screen sends no
            // requests.
            onlineStateSwitch.setChecked(App.getFileCache().isOnlineStateVisible());
            onlineStateSwitch.setOnCheckedChangeListener(switchListener);
            readStateSwitch = (SwitchCompat) findView(R.id.switch_read_state);
            readStateSwitch.setChecked(App.getFileCache().isReadStateVisible());
            readStateSwitch.setOnCheckedChangeListener(switchListener);
            locationSwitch = (SwitchCompat) findView(R.id.switch_use_location);
            // When location is not available the switch is disabled but still shows the stored
            // sharing flag.
            locationSwitch.setEnabled(App.getFileCache().isLocationAvailable());
            locationSwitch.setChecked(App.getFileCache().isLocationSharingEnabled());
            locationSwitch.setOnCheckedChangeListener(switchListener);
        }
    }
}
