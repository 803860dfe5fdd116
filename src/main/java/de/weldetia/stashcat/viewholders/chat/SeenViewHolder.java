/*
 * Renders one entry of a seen list: the user's avatar, full name and last seen time. It builds on
 * the shared item row, which supplies the logo, title, date and itemId.
 */
package de.weldetia.stashcat.viewholders.chat;

import android.content.Context;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.ui.listitems.ItemViewHolder;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.messages.Seen;

/**
 * ViewHolder für gesehen Informationen
 */
public class SeenViewHolder extends ItemViewHolder<Seen> {

    public SeenViewHolder(View itemView, SortedAdapter.ItemActionListener listener) {
        super(itemView, listener);
    }

    public void bindSeen(Seen seen) {
        Context context = this.logo.getContext();
        // itemId is set before the image request is built, so the cancel check below compares the
        // holder's current id with this entry's user id whenever the loader asks.
        itemId = seen.getUserId();
        ImageLoader.loadUserImage(new ImageRequest.ImageRequestBuilder(this.logo, context)
                .placeholder(R.drawable.ic_person_48dp)
                .cancelCheck(new ImageLoader.CancelCheck() {
                    @Override
                    public boolean isCancelled() {
                        return SeenViewHolder.this.itemId == seen.getUserId();
                    }
                })
                .build(), UserManager.INSTANCE.getUser(seen.getUserId()), false);

        // First and last name are joined with a single space, and String.format prints a null part
        // as the text null.
        title.setText(String.format("%s %s", seen.getFirstName(), seen.getLastName()));
        date.setText(DateFormatter.formatDateTime(context, seen.getLastSeen()));
    }

    @Override
    public void bind(Seen object) {
        bindSeen(object);
    }
}
