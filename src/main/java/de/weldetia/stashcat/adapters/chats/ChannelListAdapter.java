/*
 * Lists channel chats on top of ChatListAdapter. The constructor sets chatType to Channel, so
 * onMessageReceived reacts only to channel messages. compareItems calls b.compareByChat(a), which
 * reverses compareByChat's order. Rows are created as ChannelViewHolder.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.ui.listitems.ChannelViewHolder;
import de.weldetia.stashcat.ui.listitems.ChatViewHolder;
import de.weldetia.stashcat.model.ChatListItem;
import de.weldetia.stashcat_api.model.f.RecipientType;

public class ChannelListAdapter extends ChatListAdapter {
    public ChannelListAdapter(@Nullable SortedAdapter.ItemActionListener listener) {
        super(listener);
        chatType = RecipientType.Channel;
    }

    @Override
    public ChatViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createChannelHolder(parent, viewType);
    }

    @Override
    protected int compareItems(ChatListItem a, ChatListItem b) {
        return b.compareByChat(a);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChannelHolder(parent, viewType);
    }

    /**
     * viewType is the layout resource id from getItemViewType (row_chat), so it is inflated
     * directly; both creation overrides route here.
     */
    public ChatViewHolder createChannelHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ChannelViewHolder(view, listener);
    }

}
