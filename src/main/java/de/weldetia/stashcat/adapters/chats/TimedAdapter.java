/*
 * Adapter for inbox notifications, kept in the reverse of Notification's natural order, with each
 * row built as a NotificationViewHolder. Row ids come from each notification's own id rather than
 * its position, so an id stays with its notification when the sorted list shifts.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.ui.listitems.NotificationViewHolder;
import de.weldetia.stashcat_api.model.inbox.Notification;

public class TimedAdapter extends SortedAdapter<Notification, NotificationViewHolder> {
    public TimedAdapter(@Nullable ItemActionListener listener) {
        super(listener, Notification.class);
    }

    // Newest first: descending order
    @Override
    protected int compareItems(Notification o1, Notification o2) {
        return o2.compareTo(o1);
    }

    @Override
    public long getItemId(final int position) {
        // position has to lie inside items; the id is read straight from the notification at that
        // index.
        return items.get(position).getId();
    }

    @Override
    public NotificationViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }

    public NotificationViewHolder newHolder(final ViewGroup parent, final int viewType) {
        return new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), listener);
    }
}
