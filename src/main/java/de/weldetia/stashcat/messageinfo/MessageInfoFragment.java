/*
 * Shared base for the message info screen, which shows the sender, sent time, a "seen by" list and
 * the message location on a map. Subclasses supply initMapStyle, called from onCreate, and
 * setupMapView, called from setupViews after the text, image and list views are found. The message
 * comes from the arguments. Each onResume posts loadMessageDetails, which fills the header and
 * seen list from the stored message. It then refreshes the seen list from a reloaded copy.
 */
package de.weldetia.stashcat.messageinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.adapters.chats.SeenAdapter;
import de.weldetia.stashcat.customs.RoundedImageView;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.weldetia.stashcat.managers.MessageManager;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.Location;
import de.weldetia.stashcat_api.model.user.User;

public abstract class MessageInfoFragment extends BaseContentFragment {
    /**
     * Key under which each subclass's newInstance stores the message parcel and from which
     * initArguments reads it.
     */
    protected static String messageParcelKey = "MESSAGE_PARCEL";
    protected Message message;
    protected Location location;

    protected TextView titleView;
    protected TextView detailView;

    /**
     * Mapbox map used by MapboxInfoFragment; osmMapView below is the osmdroid one, and each
     * subclass fills only its own.
     */
    protected MapView mapView;
    protected RoundedImageView logoView;

    protected SeenAdapter seenByAdapter;
    protected ProgressBar progressBar5;

    protected RecyclerView seenRecyclerView;

    protected LinearLayout mapContainer;

    protected org.osmdroid.views.MapView osmMapView;

    @Override
    protected void initArguments(@NonNull Bundle existingBundle) {
        // Must run before setupViews, since setupMapView dereferences message.
        message = existingBundle.getParcelable(messageParcelKey);
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity defaultActivity) {
        setHasOptionsMenu(true);

        ActionBar actionBar = defaultActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_info));
        }

    }

    protected abstract void setupMapView(View view);
    @Override
    protected void setupViews(@NonNull View view, @NonNull Context appContext) {

        titleView = view.findViewById(R.id.title);
        detailView = view.findViewById(R.id.detail);
        logoView = view.findViewById(R.id.logo);

        seenRecyclerView  = view.findViewById(R.id.rl_seenview);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
        seenRecyclerView.setLayoutManager(layoutManager2);
        seenRecyclerView.setNestedScrollingEnabled(false);
        seenRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),true));
        progressBar5 = view.findViewById(R.id.progressBarInfo);

        // Subclasses hide mapContainer here when the message has no valid location.
        setupMapView(view);
        seenByAdapter = new SeenAdapter(seenListener);
        seenRecyclerView.setAdapter(seenByAdapter);


    }

    protected abstract void initMapStyle();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMapStyle();

    }

    private void loadMessageDetails() {
        final User user = UserManager.INSTANCE.getUser(message.getSenderId());
        // Unknown senders fall back to the dummy user, so the name and image calls below never see
        // null.
        final User senderUser = user != null ? user : UserManager.INSTANCE.getDummyUser();

        ImageLoader.loadUserImage(new ImageRequest.ImageRequestBuilder(logoView, this.getContext()).placeholder(R.drawable.ic_person_48dp).build(), senderUser, false);

        titleView.setText(String.format("%s %s", senderUser.getFirstName(), senderUser.getLastName()));
        // A null sent date leaves the detail text as it is.
        if (message.getSentDate() != null) {
            detailView.setText(DateFormatter.formatDateTime(getActivity(), message.getSentDate()));
        }

        // The locally stored seen list is shown first; getSeen must not be null, as its size is
        // read next.
        seenByAdapter.replaceData(message.getSeen());
        // A non-empty list hides the spinner at once; an empty one keeps it until the reload
        // answers.
        if (message.getSeen().size() > 0) {
            progressBar5.setVisibility(View.GONE);
        }
        MessageManager manager = new MessageManager();
        // The callback is wrapped in ViewUtils.runSafely with the activity. It then replaces the
        // list with the reloaded message's seen users and hides the spinner regardless of count.
        manager.reloadMessage(message, message1 -> ViewUtils.runSafely(getActivity(), () -> {
            seenByAdapter.replaceData(message1.getSeen());
            progressBar5.setVisibility(View.GONE);
        }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already in the menu before the base class adds its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted 100 ms later on every resume, so the details and the reload repeat each time the
        // screen comes back.
        new Handler().postDelayed(
                () -> loadMessageDetails()
                , 100
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * All three callbacks do nothing, so rows of the seen list react to no click.
     */
    private SortedAdapter.ItemActionListener seenListener = new SortedAdapter.ItemActionListener() {
        @Override
        public void onItemClick(View v, int position, int type) {
        }

        @Override
        public void onItemLongClick(View v, int position, int type) {
        }

        @Override
        public void onItemAction(View v, int position, int type) {
        }
    };
}
