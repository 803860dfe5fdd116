/*
 * Common base for chat list adapters that fixes the item type to BaseChat and holds a recipient
 * type, which subclasses overwrite in their constructors.
 */
package de.weldetia.stashcat.adapters.channels;

import android.support.annotation.Nullable;

import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.ui.list.chat.ChatViewHolder;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;

public abstract class ChatAdapter extends SortedAdapter<BaseChat, ChatViewHolder> {

    protected RecipientType type = RecipientType.NONE;

    protected ChatAdapter(@Nullable ItemActionListener listener) {
        super(listener, BaseChat.class);
    }
}
