/*
 * Lists the sessions linked to the account and lets the user remove one. onViewCreated sets up the
 * action bar, builds a vertical RecyclerView with an ActiveDeviceAdapter, and starts loadDevices,
 * whose callbacks either fill the adapter or reveal the empty text. A deactivate click in the
 * adapter reaches deactivateDevice through the cached DeviceActionListener; this sends a
 * RemoveDeviceRequest and drops the entry from the adapter. The host must be a TopBarActivity, and
 * views are set up only when its support action bar exists.
 */
package de.weldetia.stashcat.password;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.ActiveDeviceAdapter;
import de.weldetia.stashcat.callbacks.RequestHelper;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.interfaces.callbacks.ListCallbacks;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.b.AppSession;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.weldetia.stashcat_api.request.user.RemoveDeviceRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * View that shows a list of the user's devices, linked with the user's account.
 * Allows the user to remove devices.
 */

public class ActiveDevicesFragment extends BaseFragment {

    private List<AppSession> devices;

    private ActiveDeviceAdapter adapter;
    private DeviceActionListener actionListener;

    private ProgressBar progressBar;
    private TextView emptyText;

    /**
     * Load the list of the devices, linked with the user's account
     */
    private void loadDevices() {
        // A plain BaseRequest without parameters is submitted. The result arrives in onEmpty or
        // onLoaded, and each wraps its view changes in ViewUtils.runSafely with the current
        // activity.
        RequestHelper.submitAction(new BaseRequest(), new ListCallbacks.ListCallback() {
            @Override
            public void onEmpty() {
                // On an empty result the spinner is hidden and the empty text shown; the adapter
                // is left untouched.
                ViewUtils.runSafely(getActivity(), () -> {
                    progressBar.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onLoaded(List<AppSession> data) {
                ViewUtils.runSafely(getActivity(), () -> {
                    // Loaded sessions go to the adapter first, so updateEmptyView checks the
                    // resulting item count.
                    adapter.replaceDevices(data);
                    progressBar.setVisibility(View.GONE);
                    updateEmptyView();
                });
            }
        });
    }

    /**
     * Remove the given device from the user's account
     *
     * @param device - device to remove
     */
    private void deactivateDevice(AppSession device) {
        // The session is identified to the server by its device id, not by its list position.
        String id = device.getDeviceId();
        final RemoveDeviceRequest request = new RemoveDeviceRequest(id);

        RequestHelper.confirmAction(request, new BaseCallbacks.BaseStateListener() {

            @Override
            public void onStarted() {
                // In onStarted the device is dropped from the adapter and updateEmptyView runs, so
                // removing the last entry reveals the empty text.
                ViewUtils.runSafely(getActivity(), () -> {
                    Toast.makeText(getContext(), R.string.device_deactivated, Toast.LENGTH_SHORT).show();
                    adapter.removeDevice(device);
                    updateEmptyView();
                });
            }

            @Override
            public void onFinished() {

                ViewUtils.runSafely(getActivity(), () -> {
                    Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                });

            }
        });
    }

    /**
     * Get the action listener that handles clicks on the device entries
     *
     * @return assigned action listener. Returns a newly created action
     * listener if nothing was previously assigned
     */
    @NonNull
    private DeviceActionListener getActionListener() {
        // Built once and kept in the field, so the adapter and any later caller share one
        // instance.
        if (actionListener == null) {
            actionListener = new DeviceActionListener() {

                @Override
                public void onItemClicked(int pos, AppSession device) {
                    // not used
                }

                @Override
                public void onItemChanged(int pos, AppSession device) {
                    // not used
                }

                @Override
                public void onDeactivateClicked(int pos, AppSession device) {
                    // Only deactivation triggers an action; item clicks and item changes reported
                    // by the adapter are ignored.
                    deactivateDevice(device);
                }
            };
        }

        return actionListener;
    }

    /**
     * Update the empty view, based on the state of the list
     */
    private void updateEmptyView() {
        // Shows the empty text when the adapter holds no items, e.g. after the single remaining
        // device has been removed.
        if (adapter.getItemCount() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devices = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active_devices, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // The host must be a TopBarActivity; any other host throws ClassCastException on this
        // cast.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.active_devices));
            actionBar.setDisplayShowCustomEnabled(false);

            // View lookup, adapter setup and loading all sit inside the action bar check, so they
            // need a support action bar to run.
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            emptyText = (TextView) view.findViewById(R.id.tv_no_results);

            RecyclerView recycler;
            recycler = (RecyclerView) view.findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            recycler.addItemDecoration(new DividerItemDecoration(getActivity(), true));

            // The adapter gets the cached listener, which routes deactivate clicks on its rows to
            // deactivateDevice.
            adapter = new ActiveDeviceAdapter(getContext(), getActionListener());
            recycler.setAdapter(adapter);

            loadDevices();
        }


    }

    /**
     * Callbacks the adapter uses to report row events, each with the row position and its session.
     */
    public interface DeviceActionListener {
        void onItemClicked(int pos, AppSession device);

        void onItemChanged(int pos, AppSession device);

        void onDeactivateClicked(int pos, AppSession device);
    }

}
