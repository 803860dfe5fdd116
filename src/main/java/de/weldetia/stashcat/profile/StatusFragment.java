/*
 * Lets the user view and change their status text. The current status comes from
 * App.getFileCache().getCompany(). A list of stored statuses, a free-text dialog and a reset row
 * all end in sendStatus. A successful change triggers refreshStatus, which fetches the user again
 * and writes the returned status into the cache. It then updates the adapter selection and the
 * displayed text on the UI.
 */
package de.weldetia.stashcat.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.StatusAdapter;
import de.weldetia.stashcat.database.StatusStorage;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.endpoints.AccountApi;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.b.Company;
import de.weldetia.stashcat_api.request.company.UserRequest;
import de.weldetia.stashcat_api.request.user.UserStatusRequest;

import java.util.ArrayList;

public class StatusFragment extends BaseFragment {
    private StatusAdapter adapter;
    private LinearLayout resetLayout;
    private LinearLayout editorLayout;
    private TextView stateView;

    private void sendStatus(String status) {
        ApiClient apiClient = ApiProvider.getApiClient();
        // On success the status is not applied locally. refreshStatus re-reads it from the server,
        // so cache and screen show what the server stored. Errors go to handleApiError and leave
        // the screen unchanged.
        UserStatusRequest request = new UserStatusRequest(status);
        apiClient.getAccountApi().changeStatus(
                request,
                (AccountApi.OnStatusChangedListener) response -> refreshStatus(),
                ComponentUtils::handleApiError);
    }

    private void updateStatusText() {
        if (isAdded()) {
            // An empty or missing status name shows default_state, which is what a reset to ""
            // ends up displaying.
            stateView.setText(App.getFileCache().getCompany() != null && !App.getFileCache().getCompany().getName().isEmpty() ? App.getFileCache().getCompany().getName()
                                                                                                           : getString(R.string.default_state));
        }
    }

    private void showStatusDialog() {
        // Converts 20 dp to pixels for the dialog's side padding; at a density of 2.0 this gives
        // 40 px.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

        final EditText edittext = new EditText(getActivity());

        Company company = App.getFileCache().getCompany();
        // With no cached status the field starts empty; otherwise it is prefilled with the current
        // text for editing.
        String name = company != null ? company.getName() : "";
        edittext.setText(name);

        dialog.setTitle(getString(R.string.title_state));
        dialog.setView(edittext, padding, 0, padding, 0);

        // The text is sent as typed, so confirming an empty field works like the reset row. The
        // dialog closes itself after a button click, and only the negative button dismisses
        // explicitly.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (di, which) -> {
            ViewUtils.hideKeyboardFor(getActivity(), edittext);
            sendStatus(edittext.getText().toString());
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.abort), (di, which) -> {
            ViewUtils.hideKeyboardFor(getActivity(), edittext);
            dialog.dismiss();
        });
        dialog.show();

        // Focus is requested after show, once the field is attached to a window, and before the
        // keyboard is asked for.
        edittext.requestFocus();

        ViewUtils.showKeyboardFor(getActivity(), edittext);
    }

    public void refreshStatus() {
        UserRequest request = new UserRequest(App.getFileCache().getUserId());
        apiClient.getUserApi().getUserInfo(
                request,
                me -> {
                    // The user's status object is cached through setCompany, where
                    // updateStatusText here and in ProfileFragment reads it back.
                    App.getFileCache().setCompany(me.getUserStatus());
                    // Adapter and text updates run through runSafely on the activity, and only
                    // after the cache has been written.
                    ViewUtils.runSafely(getActivity(), () -> {
                                            adapter.selectActive();
                                            updateStatusText();
                                        });
                },
                ComponentUtils::handleApiError);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_status_preference, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        // Setup of the list, both rows and the status text happens only inside this action bar
        // check, so without an action bar none of those fields are assigned.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_state));
            actionBar.setDisplayShowCustomEnabled(false);

            editorLayout = (LinearLayout) findView(R.id.ll_editor);
            editorLayout.setOnClickListener(clickListener);

            RecyclerView recyclerView = (RecyclerView) findView(R.id.rl_statusview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            StatusStorage storage = new StatusStorage(getActivity());
            // Statuses come from local StatusStorage; choosing one sends it unchanged through
            // sendStatus.
            ArrayList statuses = storage.loadStatuses();
            adapter = new StatusAdapter(statuses, (view1, status) -> sendStatus(status));
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), true));
            resetLayout = (LinearLayout) findView(R.id.ll_reset);

            resetLayout.setOnClickListener(clickListener);

            stateView = (TextView) findView(R.id.tv_actual_state);

            // Shows the cached status right away, before any refresh from the server.
            updateStatusText();
            adapter.selectActive();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves both rows: reset sends an empty status, and the editor row opens
            // the text dialog.
            if (view == resetLayout) {
                sendStatus("");
            } else if (view == editorLayout) {
                showStatusDialog();
            }
        }
    };
}
