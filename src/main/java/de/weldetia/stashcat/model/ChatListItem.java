/*
 * Row model for a chat list that pairs a chat with its last message and caches the formatted
 * preview text. The message comes from the caller or, if absent, from MessageDataManager's cache.
 * Sorting follows the chat's own ordering, equality uses the id taken from the chat, and
 * hasChanged tells whether a row must be redrawn.
 */
package de.weldetia.stashcat.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;

import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.messages.Message;

public class ChatListItem extends BaseEntity<ChatListItem> implements Comparable {
    private final BaseChat      chat;
    private final Message lastMessage;
    private SpannableStringBuilder cachedText;

    public ChatListItem(BaseChat chat) {
        this(chat, null);
    }

    public ChatListItem(BaseChat chat, Message lastMessage) {
        this.chat = chat.copy();

        if (lastMessage != null) {
            this.lastMessage = lastMessage;
        } else {
            // With no message passed, the last cached message for this chat id and chat info is
            // used; that lookup may still give null.
            this.lastMessage = MessageDataManager.INSTANCE.getLastCachedMessage(chat.getId(), chat.getChatInfo());
        }
        id = chat.getId();
    }

    public SpannableStringBuilder buildText(Context context) {
        if (lastMessage == null) {
            MessageDataManager.INSTANCE.getLastMessage(chat);
        }
        // The text is built once and reused; later calls ignore their context, and since
        // lastMessage is final the cache cannot go stale through this object.
        if (cachedText == null) {
            cachedText = RandomStrings.formatLastMessage(context, lastMessage, chat.hasMultipleUsers());
        }
        return cachedText;
    }


    public BaseChat getChat() {
        return chat;
    }

    public boolean hasChanged(ChatListItem newItem) {
        // Examples: old message id 5 and new id 6 counts as changed; old null and new non-null
        // counts as changed; old non-null and new null is decided by differsFrom alone.
        boolean chatChange = chat.hasChanged(newItem.getChat());

        boolean messageChange = false;
        if (lastMessage == null) {
            if (newItem.lastMessage != null) {
                messageChange = true;
            }
        } else {
            messageChange = (newItem.lastMessage != null &&
                    lastMessage.getId() != newItem.lastMessage.getId()) || lastMessage.differsFrom(newItem.lastMessage);
        }

        return chatChange || messageChange;
    }

    public int compareByChat(@NonNull ChatListItem other) {
        return chat.compareTo(other.chat);
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // A non-ChatListItem argument makes the cast throw ClassCastException.
        return compareByChat(((ChatListItem) o));
    }

    @Override
    public boolean equals(Object obj) {
        if (ChatListItem.class.isAssignableFrom(obj.getClass())) {
            ChatListItem other = (ChatListItem) obj;
            // Equality uses only the id copied from the chat in the constructor.
            return this.id == other.id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return chat.hashCode();
    }

}
