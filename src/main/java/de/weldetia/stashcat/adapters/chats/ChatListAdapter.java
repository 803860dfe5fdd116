/*
 * Base class for chat lists held in a SortedAdapter of ChatListItem. Subclasses set chatType and
 * supply the sort order and view holders. onMessageReceived finds the chat a new message targets,
 * sets the message's sent date as its last action, and passes a new ChatListItem to updateItem.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;
import android.support.v7.util.SortedList;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.ui.listitems.ChatViewHolder;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.model.ChatListItem;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.RecipientType;

public abstract class ChatListAdapter extends SortedAdapter<ChatListItem, ChatViewHolder> {


    /**
     * Stays NONE unless a subclass sets it; onMessageReceived compares each message's target type
     * against this value.
     */
    protected RecipientType chatType = RecipientType.NONE;

    ChatListAdapter(@Nullable ItemActionListener listener) {
        super(listener, ChatListItem.class);
    }

    /**
     * Scans the list in order and stops at the first chat with the target id; messages of another
     * type, or for chats not in the list, are ignored.
     */
    public void onMessageReceived(MessageDataManager.LastMessageChangedEvent e) {
        Message message = e.getMessage();
        if (message.getTargetType() == chatType) {

            final SortedList<ChatListItem> chats = items;
            for (int i = 0; i < chats.size(); ++i) {
                BaseChat chat = chats.get(i).getChat();
                if (chat.getId() == message.getTargetId()) {
                    chat = chat.copy();
                    chat.setLastAction(message.getSentDate());

                    updateItem(new ChatListItem(chat, message));
                    break;
                }
            }
        }

    }

    /**
     * Every row uses row_chat, and that layout id also serves as the view type inflated by the
     * subclasses.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.row_chat;
    }
}
