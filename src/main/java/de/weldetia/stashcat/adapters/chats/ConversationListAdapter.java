/*
 * Lists direct conversations on top of ChatListAdapter, with chatType set to Conversation so
 * onMessageReceived reacts only to conversation messages. Items are sorted by b.compareByChat(a),
 * which reverses compareByChat's order, and rows are built as ConversationViewHolder from the
 * row_chat layout id.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.ui.listitems.ConversationViewHolder;
import de.weldetia.stashcat.model.ChatListItem;
import de.weldetia.stashcat_api.model.f.RecipientType;

public class ConversationListAdapter extends ChatListAdapter {


    public ConversationListAdapter(@Nullable ItemActionListener listener) {
        super(listener);
        chatType = RecipientType.Conversation;
    }

    @Override
    public ConversationViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createConversationHolder(parent, viewType);
    }

    @Override
    protected int compareItems(ChatListItem a, ChatListItem b) {
        return b.compareByChat(a);
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createConversationHolder(parent, viewType);
    }

    /**
     * Both holder-creation overrides route here; viewType is inflated directly as a layout
     * resource id.
     */
    public ConversationViewHolder createConversationHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ConversationViewHolder(view, listener);
    }

}
