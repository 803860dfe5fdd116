/*
 * Shows a channel row: it binds every chat field through ChatViewHolder and then replaces the logo
 * with a hash vector icon that is created by the first instance and shared by all later ones.
 */
package de.weldetia.stashcat.ui.listitems;

import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.model.ChatListItem;

public class ChannelViewHolder extends ChatViewHolder {

    private static Drawable hashIcon;
    public ChannelViewHolder(View v, SortedAdapter.ItemActionListener listener) {
        super(v, listener);
        if (hashIcon == null) {
            hashIcon = VectorDrawableCompat.create(v.getContext().getResources(), R.drawable.ic_hash_smaller, null);
        }
    }

    @Override
    public void bind(ChatListItem i) {
        // super.bind runs first so that the hash icon set below is the last write to the logo.
        super.bind(i);
        logo.setImageDrawable(hashIcon);
    }

}
