/*
 * Adapter for conversations that mirrors the channel adapter. It sets the Conversation recipient
 * type, orders BaseChat items in reverse natural order and inflates a ConversationViewHolder for
 * each row through newHolder.
 */
package de.weldetia.stashcat.adapters.channels;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.weldetia.stashcat.ui.list.chat.ChatViewHolder;
import de.weldetia.stashcat.ui.list.chat.ConversationViewHolder;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;

public class ConversationAdapter extends ChatAdapter {

    public ConversationAdapter(@Nullable ItemActionListener listener) {
        super(listener);
        // This is assigned after ChatAdapter's field initializer has set NONE, so this value wins.
        type = RecipientType.Conversation;
    }

    @Override
    protected int compareItems(BaseChat o1, BaseChat o2) {
        return o2.compareTo(o1);
    }

    @Override
    public ChatViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }
    @Override
    public ChatViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }

    public ChatViewHolder newHolder(final ViewGroup parent, final int viewType) {
        // The view type is inflated as a layout resource id, and the adapter's listener is passed
        // to every holder.
        return new ConversationViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), listener);
    }
}
