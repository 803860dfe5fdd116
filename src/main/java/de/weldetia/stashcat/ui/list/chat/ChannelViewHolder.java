/*
 * A chat row for channels: it binds like any chat, then replaces the logo with a hash icon.
 */
package de.weldetia.stashcat.ui.list.chat;

import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat_api.model.base.BaseChat;

public class ChannelViewHolder extends ChatViewHolder {

    /**
     * Static, so one drawable, created from the first holder's context, is shared by every channel
     * row.
     */
    private static Drawable hashIcon;

    public ChannelViewHolder(View v, SortedAdapter.ItemActionListener l) {
        super(v, l);
        if (hashIcon == null) {
            hashIcon = VectorDrawableCompat.create(v.getContext().getResources(),
                    R.drawable.ic_hash_smaller, null);
        }
    }

    @Override
    public void bindChat(BaseChat bc) {
        super.bindChat(bc);
        logo.setImageDrawable(hashIcon);
    }
}
