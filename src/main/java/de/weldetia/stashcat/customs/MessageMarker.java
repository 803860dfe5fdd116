/*
 * Holds the title, detail line and sender id, and pushes every change into the info window's views
 * through update, which also runs whenever the window opens. Values may be set before the window
 * is shown, and the views are filled from the fields on the next update. Tapping the touch area
 * builds a Location from the marker's current position and passes it with a label to
 * ComponentUtils.openLocationInApp.
 */
package de.weldetia.stashcat.customs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.Location;

/**
 * Info window of an osmdroid map marker (layout map_info): who sent the position, a detail line
 * and the sender's picture. Tapping it opens the position in another map app. Built for a
 * location message, it takes sender and date from the message.
 */
public class MessageMarker extends MarkerInfoWindow {

    private final Context context;
    private final Marker marker;
    private String title = "";
    private String detail = "";
    /**
     * -1 means no sender, and then no picture is loaded.
     */
    private long userId = -1L;

    public MessageMarker(Context context, @LayoutRes int layoutResId, MapView mapView, Marker marker,
                         @Nullable Message message) {
        super(layoutResId, mapView);
        this.context = context;
        this.marker = marker;
        if (message != null) {
            userId = message.getSenderId();
            title = RandomStrings.getUserName(userId);
            // The detail stays empty when the message has no sent date.
            detail = message.getSentDate() != null ? DateFormatter.formatDateTime(context, message.getSentDate()) : "";
        }
    }

    public void setTitle(String title) {
        this.title = title;
        update();
    }

    public void setDetail(String detail) {
        this.detail = detail;
        update();
    }

    public void setUserId(long userId) {
        this.userId = userId;
        update();
    }

    /**
     * Fills the views; the base class' bubble ids are not part of map_info.
     */
    @Override
    public void onOpen(Object item) {
        update();
        View touchArea = mView.findViewById(R.id.touchArea);
        // The listener needs an Activity for openLocationInApp, so with any other context the
        // window is not clickable.
        if (touchArea != null && context instanceof Activity) {
            touchArea.setOnClickListener(v -> {
                // When user names are hidden, the label is the fixed word position, so the
                // sender's name is not handed to the other app.
                String label = !App.getFileCache().isUserNameShown() ? "position" : title;
                ComponentUtils.openLocationInApp((Activity) context,
                        new Location(marker.getPosition().getLatitude(), marker.getPosition().getLongitude()), label);
            });
        }
    }

    @Override
    public void onClose() {
    }

    private void update() {
        TextView titleView = mView.findViewById(R.id.title);
        TextView detailView = mView.findViewById(R.id.detail);
        ImageView logo = mView.findViewById(R.id.logo);
        // Each view is null-checked, so a layout that lacks one of them still shows the rest.
        if (titleView != null) {
            titleView.setText(title);
        }
        if (detailView != null) {
            detailView.setText(detail);
        }
        // The picture is requested for the user record that UserManager holds for this id, with a
        // person icon as placeholder.
        if (logo != null && userId != -1L) {
            ImageLoader.loadUserImage(new ImageRequest.ImageRequestBuilder(logo, context)
                    .placeholder(R.drawable.ic_person_48dp).build(), UserManager.INSTANCE.getUser(userId), false);
        }
    }
}
