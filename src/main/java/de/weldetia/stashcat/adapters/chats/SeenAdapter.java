/*
 * Adapter for Seen entries, ordered by Seen.compareUserId and shown as SeenViewHolder rows that
 * receive the adapter's listener. Both holder-creation overrides delegate to newHolder.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.viewholders.chat.SeenViewHolder;
import de.weldetia.stashcat_api.model.messages.Seen;

public class SeenAdapter extends SortedAdapter<Seen, SeenViewHolder> {

    public SeenAdapter(@Nullable ItemActionListener listener) {
        super(listener, Seen.class);
    }

    @Override
    protected int compareItems(Seen o1, Seen o2) {
        // Arguments are passed in order, so this list is not reversed like the chat and
        // notification lists.
        return o1.compareUserId(o2);
    }

    @Override
    public SeenViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }
    @Override
    public SeenViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }

    public SeenViewHolder newHolder(final ViewGroup parent, final int viewType) {
        return new SeenViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), listener);
    }
}
