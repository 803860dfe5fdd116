/*
 * Binds a BaseChat into the row views inherited from ItemViewHolder. It sets the title from the
 * chat name, clears the badge, date and detail, and shows a tinted icon only while the chat is
 * muted.
 */
package de.weldetia.stashcat.ui.list.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.ui.listitems.ItemViewHolder;
import de.weldetia.stashcat_api.model.base.BaseChat;

import java.util.Locale;

public class ChatViewHolder extends ItemViewHolder<BaseChat> {
    public ChatViewHolder(View v, SortedAdapter.ItemActionListener l) {
        super(v, l);
    }

    public void bindChat(@NonNull BaseChat baseChat) {
        itemId = baseChat.getId();
        Context context = this.title.getContext();
        this.title.setText(baseChat.getName());

        // Types below 100 are shown as the number, so 5 gives "5", while 100 and above give "~".
        this.badge.setText(baseChat.getType() < 100
                ? String.format(Locale.getDefault(), "%d", baseChat.getType())
                : "~");
        this.badge.setVisibility(View.GONE);
        this.date.setText(null);

        icon.setVisibility(baseChat.isMutedNow() ? View.VISIBLE : View.GONE);

        boolean isMuted = baseChat.isMutedNow();
        icon.setVisibility(isMuted ? View.VISIBLE : View.GONE);
        icon.setImageDrawable(null);
        icon.setColorFilter(ContextCompat.getColor(context, R.color.background_link_share));
        detail.setText("");
    }

    /**
     * Delegating here lets subclasses that override bindChat take effect when the adapter calls
     * bind.
     */
    @Override
    public void bind(BaseChat item) {
        BaseChat bc = item;
        this.bindChat(bc);
    }
}
