/*
 * Lists the channels of the selected company and lets the user open a channel, join it, or see
 * what joining requires. onCreate builds the adapter with the lazily made ChannelActionListener.
 * onViewCreated wires the RecyclerView and calls refreshChannels, and the API callbacks hand the
 * loaded lists to the adapter and hide the progress bar. A join goes to a password dialog for
 * protected channels or to a yes/no confirmation otherwise, and both end in joinChannel. The
 * callbacks share the adapter and progressBar2 fields, so loads only start after onViewCreated has
 * assigned them.
 */
package de.weldetia.stashcat.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.ChannelListAdapter;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.request.channel.ChannelPasswordUpdateRequest;
import de.weldetia.stashcat_api.request.channel.CompanyRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.List;

public class ChannelListFragment extends BaseFragment {

    /**
     * Assigned in onViewCreated only when an action bar exists, and read by every load callback.
     */
    private ProgressBar progressBar2;
    private ChannelListAdapter adapter;

    /**
     * Stays null until getChannelListener first runs; that single instance is then shared with the
     * adapter.
     */
    private ChannelActionListener channelListener;

    /**
     * Start to load {@link Channel}s and show them in the list
     *
     * @param request a {@link CompanyRequest} to ask the api.
     * @see ChannelCallbacks
     * @see CompanyRequest
     */
    private void loadChannels(CompanyRequest request) {

        // onEmpty replaces the list with an empty one instead of keeping older entries, so a
        // company without channels shows an empty list.
        ApiRequests.requestChannels(request, new ChannelCallbacks.ChannelListListener() {
            @Override
            public void onEmpty() {
                // The adapter and progress bar are touched only inside ViewUtils.runSafely with
                // the current activity, because this code runs from the API request's callback.
                ViewUtils.runSafely(getActivity(), () -> {
                    adapter.setChannels(new ArrayList<>());
                    progressBar2.setVisibility(View.GONE);
                });
            }

            @Override
            public void onLoaded(List<Channel> list) {
                ViewUtils.runSafely(getActivity(), () -> {
                    adapter.setChannels(list);
                    progressBar2.setVisibility(View.GONE);
                });
            }

        });
    }

    private void showPasswordDialog(Channel channel) {
        // Converts 20 dp to pixels for the text field's side margins; at density 2.0 this gives 40
        // px.
        int margins = (int) (20 * getResources().getDisplayMetrics().density);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        final EditText edittext = new EditText(getActivity());
        dialog.setTitle(getString(R.string.frm_password_required));
        dialog.setMessage(getString(R.string.frm_type_password_channel));
        dialog.setView(edittext, margins, 0, margins, 0);

        // Hides the keyboard first, then joins with the typed text as the password, which may be
        // an empty string.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", (dialog1, which) -> {
            ViewUtils.hideKeyboardFor(getActivity(), edittext);
            joinChannel(channel, edittext.getText().toString());
        });


        // Cancel only hides the keyboard and closes the dialog, without sending a request.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen", (dialog1, which) -> {
            ViewUtils.hideKeyboardFor(getActivity(), edittext);
            dialog.dismiss(); }
        );

        dialog.show();
        // Focus and keyboard are requested after show(), once the dialog's text field is on
        // screen.
        edittext.requestFocus();
        ViewUtils.showKeyboardFor(getActivity(), edittext);
    }

    private void joinChannel(Channel channel, String password) {
        // Joining sends a password update request for the channel id; confirmJoin passes an empty
        // password for unprotected channels.
        ChannelPasswordUpdateRequest request = new ChannelPasswordUpdateRequest(channel.getId(), password);

        ApiRequests.requestJoin(request, new BaseCallbacks.BaseStateListener() {
            @Override
            public void onStarted() {
                // Records the channel in DataHolder before the ChatFragment for it replaces the
                // container's content.
                DataHolder.INSTANCE.insertChannel(channel);
                ChatFragment channelFragment = ChatFragment.newInstance(channel);
                replaceFragment(channelFragment, false, R.id.container);
                StashLog.log(screenTag, "Chan joined - user_id = %d", channel.getId());
            }

            @Override
            public void onFinished() {
                // onFinished shows the join error dialog through runSafely; showJoinError itself
                // skips the dialog when the fragment has no context.
                ViewUtils.runSafely(getActivity(), ChannelListFragment.this::showJoinError);
            }
        });
    }

    private void showRequirementDialog(String requirement) {
        // Builds the prefix, a space, the requirement in double quotes, a space, then the postfix;
        // a requirement X gives prefix "X" postfix.
        String message = getString(R.string.note_request_reguire_prefix) + " \"" + requirement + "\" " + getString(R.string.note_request_reguire_postfix);
        new AlertDialog.Builder(getContext())
                .setTitle(getText(R.string.note))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .create()
                .show();

    }

    /**
     * Start to load further {@link Channel}s and hand them to the adapter.
     *
     * @param request a {@link CompanyRequest} to ask the api.
     * @see ChannelCallbacks
     * @see CompanyRequest
     */
    private void loadChannelsAppend(CompanyRequest request) {

        // Unlike loadChannels, results are appended to what the adapter already holds, and an
        // empty result appends nothing.
        ApiRequests.requestAppendChannels(request, new ChannelCallbacks.ChannelListListener() {
            @Override
            public void onEmpty() {
                ViewUtils.runSafely(getActivity(), () -> {
                    adapter.appendChannels(new ArrayList<>());
                    progressBar2.setVisibility(View.GONE);
                });
            }

            @Override
            public void onLoaded(List<Channel> list) {
                ViewUtils.runSafely(getActivity(), () -> {
                    adapter.appendChannels(list);
                    progressBar2.setVisibility(View.GONE);
                });
            }

        });

    }

    private void confirmJoin(Channel channel) {
        // Yes joins with an empty password; No only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(getText(R.string.note))
                .setMessage(getString(R.string.note_channel_join))
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> joinChannel(channel, ""))
                .setNegativeButton(getString(R.string.no), null)
                .create()
                .show();
    }

    private void onChannelSelected(Channel channel) {
        // Protected channels need a typed password; all others only need a confirmation.
        if (channel.isProtectedChannel()) {
            showPasswordDialog(channel);
        } else {
            confirmJoin(channel);
        }
    }

    private void openChannel(Channel channel) {
        // Opens the chat in a new TopBarActivity whose extras are the ChatFragment arguments for
        // this channel; this fragment is not replaced.
        Intent intent = new Intent(getActivity(), TopBarActivity.class);
        intent.putExtras(ChatFragment.createArguments(channel));
        startActivity(intent);
    }

    private void showJoinError() {
        Context context = getContext();
        // A detached fragment has no context, so no dialog is built in that case.
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(getText(R.string.error))
                    .setMessage(getString(R.string.error_channel_join_failed))
                    .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    })
                    .create()
                    .show();
        }
    }

    private void refreshChannels() {
        // The company id comes from the stored preferences; the same request is passed to both the
        // replacing load and the appending load.
        CompanyRequest companyRequest = new CompanyRequest(preferences.getSelectedCompanyId());

        loadChannels(companyRequest);
        loadChannelsAppend(companyRequest);
    }

    /**
     * Return the listener for actions on the channel list, created on first use
     *
     * @return the listener object
     */
    public ChannelActionListener getChannelListener() {
        // Created on first use, so onCreate and every later caller get the same instance.
        if (channelListener == null) {
            channelListener = new ChannelActionListener() {
                @Override
                public void onChannelOpen(Channel channel) {
                    openChannel(channel);
                }

                @Override
                public void onChannelJoin(Channel channel) {
                    // Only the channel id is logged before the join flow starts.
                    StashLog.log(screenTag, "Channel_id: %d", channel.getId());
                    onChannelSelected(channel);
                }

                @Override
                public void onChannelInvite(Channel channel) {
                    StashLog.log(screenTag, "Channel_id: %d", channel.getId());
                    // An invite action only shows the channel's requirement text in a dialog;
                    // nothing is sent.
                    showRequirementDialog(channel.getRequirement());
                }
            };
        }

        return channelListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Adapter rows report their open, join and invite actions back to this fragment through
        // the shared listener.
        adapter = new ChannelListAdapter(getContext(), getChannelListener());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_channels, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host is a TopBarActivity; any other host activity makes this cast throw a
        // ClassCastException.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();

        // Everything below, including the first load, runs only when an action bar is present;
        // without one the list stays unwired and progressBar2 stays null.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_channels));

            RecyclerView channelListRView = ((RecyclerView) view.findViewById(R.id.recycler));
            progressBar2 = ((ProgressBar) view.findViewById(R.id.progressBar));

            channelListRView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            channelListRView.addItemDecoration(new DividerItemDecoration(getActivity(), false));
            channelListRView.setAdapter(adapter);
            // Loading starts only after the adapter and progress bar are in place, because the
            // callbacks use both.
            refreshChannels();
        }

    }

    /**
     * The actions the adapter reports for a row: open a channel, join it, or show what joining
     * requires.
     */
    public interface ChannelActionListener {
        void onChannelOpen(Channel channel);

        void onChannelJoin(Channel channel);

        void onChannelInvite(Channel channel);
    }
}
