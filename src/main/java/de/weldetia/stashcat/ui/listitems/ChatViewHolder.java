/*
 * Fills a chat list row from a ChatListItem's BaseChat: the name as title, a badge built from the
 * chat's type, a relative date of the last action, a tinted mute icon and the item's built
 * last-message text. Subclasses call this bind first and then set their own logo.
 */
package de.weldetia.stashcat.ui.listitems;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.model.ChatListItem;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat_api.model.base.BaseChat;

import java.util.Locale;

public class ChatViewHolder extends ItemViewHolder<ChatListItem>  {
    public ChatViewHolder(View v, SortedAdapter.ItemActionListener listener) {
        super(v, listener);
    }

    public void bind(ChatListItem i) {
        BaseChat chat = i.getChat();
        // itemId records which chat this holder now shows, and subclass image requests compare
        // against it.
        itemId = chat.getId();
        Context context = title.getContext();

        title.setText(chat.getName());


        // Values below 100 print as digits and larger ones as "~": 7 shows "7" and 150 shows "~".
        // A value of 0 or less hides the badge on the next line.
        badge.setText(chat.getType() < 100 ? String.format(Locale.getDefault(),"%d", chat.getType()) : "~");
        badge.setVisibility(chat.getType() > 0 ? View.VISIBLE : View.GONE);

        // Without a last action the date text is set to null, which clears any date left over from
        // a recycled row.
        String date = chat.getLastAction() != null ? DateFormatter.formatRelativeDate(context, chat.getLastAction()) : null;
        this.date.setText(date);
        icon.setVisibility(chat.isMutedNow() ? View.VISIBLE : View.GONE);

        boolean muted = chat.isMutedNow();
        icon.setVisibility(muted ? View.VISIBLE : View.GONE);
        icon.setImageDrawable(muted ? VectorDrawableCompat.create(context.getResources(), R.drawable.ic_volume_off_white_24px, null) : null);
        icon.setColorFilter(ContextCompat.getColor(context, R.color.background_link_share));

        SpannableStringBuilder lastmsg = i.buildText(context);
        if (lastmsg == null || lastmsg.length() <= 0) {
            detail.setText("");
        } else {
            detail.setText(lastmsg);
        }
    }

}
