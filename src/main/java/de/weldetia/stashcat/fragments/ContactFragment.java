/*
 * Shows one user's contact card, with avatar, full name and status, and a button that opens a chat
 * with that user. The user arrives as a Parcelable in the bundle built by newInstance and is read
 * back in initArguments, before setupViews uses it. A tap first looks for an existing conversation
 * in DataHolder. If there is none, ChatCreator creates one, and the button is swapped for a
 * progress bar until the callback either opens the chat or puts the button back.
 */
package de.weldetia.stashcat.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.other.ChatCreator;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.user.User;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class ContactFragment extends BaseContentFragment {

    private Button sendMessageButton;
    private ProgressBar progressBar12;

    private User user;

    /**
     * Builds a request bundle rather than a fragment: it holds the fragment class under
     * "targetFragment" and the user, under "USER", inside a nested "params" bundle.
     */
    public static Bundle newInstance(User user) {
        Bundle args = new Bundle();
        args.putParcelable("USER", user);
        Bundle requestArgs = new Bundle();
        requestArgs.putSerializable("targetFragment", ContactFragment.class);
        requestArgs.putBundle("params", args);
        return requestArgs;
    }


    /**
     * Reads the same "USER" key that newInstance writes into the params bundle; setupViews depends
     * on this field being set.
     */
    @Override
    protected void initArguments(@NonNull Bundle extras) {
        user = extras.getParcelable("USER");
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity a) {
        ActionBar ab = a.getSupportActionBar();
        if (ab == null) return;
        ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.contact);
        ab.setDisplayShowCustomEnabled(false);
    }

    @Override
    protected void setupViews(@NonNull View view, @NonNull Context c) {
        // The person placeholder is shown while the user's image loads.
        ImageView ivProfile = (ImageView) findView(R.id.iv_profile);
        ImageRequest imageRequest = (new ImageRequest.ImageRequestBuilder(ivProfile, getContext()))
                .placeholder(R.drawable.ic_person_48dp).build();
        ImageLoader.loadUserImage(imageRequest, user, false);

        progressBar12 = (ProgressBar) findView(R.id.progressBar);
        progressBar12.setVisibility(View.GONE);

        TextView tvProflen = (TextView) findView(R.id.tv_profil_name);
        // For example, first name "Ada" and last name "Lovelace" are shown as "Ada Lovelace".
        tvProflen.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));

        sendMessageButton = (Button) findView(R.id.bn_send_message);
        sendMessageButton.setOnClickListener(view1 -> ContactFragment.this.openConversationForUser(user.getId()));
        TextView tvState = (TextView) findView(R.id.tv_state);

        // An empty status string is replaced by the default status text; the status is assumed to
        // be non-null.
        tvState.setText(user.getStatus().isEmpty() ? getString(R.string.default_state) : user.getStatus());
    }

    /**
     * Closes this screen with a back press first, then starts TopBarActivity with the chat
     * arguments for the conversation. It does nothing once the fragment is detached from its
     * activity.
     */
    private void openConversation(Conversation conversation) {
        if (getActivity() == null) return;
        getActivity().onBackPressed();
        Intent intent = new Intent(getActivity(), TopBarActivity.class);
        intent.putExtras(ChatFragment.createArguments(conversation));
        startActivity(intent);
    }

    /**
     * A conversation already cached in DataHolder is opened without a network call; otherwise one
     * is created through loadConversationForUser.
     */
    protected void openConversationForUser(long userId) {
        final DataHolder dataHolder = DataHolder.INSTANCE;
        final Conversation conversation = dataHolder.getConversationByUserId(userId);
        if (conversation != null) {
            openConversation(conversation);
        } else {
            loadConversationForUser(userId);
        }
    }

    /**
     * The button is hidden while creation runs, so the request cannot be started twice. The
     * progress bar, hidden in setupViews, is shown instead.
     */
    protected void loadConversationForUser(final long userId) {
        sendMessageButton.setVisibility(View.GONE);
        progressBar12.setVisibility(View.VISIBLE);
        ChatCreator chatCreator = new ChatCreator();
        // The member array holds just the contact's id, so the result is a one-to-one chat.
        chatCreator.create(new long[]{userId}, new ChatCreator.Callback() {

            @Override
            public void onFailure(ContentInfo contentInfo) {
                progressBar12.setVisibility(View.GONE);
                sendMessageButton.setVisibility(View.VISIBLE);

                StashLog.a(BaseFragment.screenTag, contentInfo.getSubtitle() + "\n " + contentInfo.getTitle() + "\n " + contentInfo.getCode());
            }

            @Override
            public void onSuccess(boolean created, Conversation conversation) {
                openConversation(conversation);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_contact_view, container, false);
    }
}
