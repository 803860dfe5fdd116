/*
 * Base for fragments that list chats: it wraps each chat with its last cached message from
 * MessageDataManager into a ChatListItem for the list adapter, opens chats through MainActivity
 * and refreshes a row after the mute dialog changes it. chatStore is set to the shared ChatManager
 * when the fragment is constructed.
 */
package de.weldetia.stashcat.fragments2;

import android.view.View;

import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.dialogs.MuteDurationDialog;
import de.weldetia.stashcat.model.ChatListItem;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.f.RecipientType;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseChatListFragment<T extends BaseEntity<T>> extends BaseListFragment<T> {
    protected ChatManager chatStore;

    public BaseChatListFragment() {
        super();
        chatStore = ChatManager.INSTANCE;

    }

    /**
     * Keeps the order of the input collection, one item per chat; an empty collection gives an
     * empty list. The last message is looked up by chat id and chat info at wrap time, so an item
     * does not follow later cache changes.
     */
    protected ArrayList<ChatListItem> wrapChats(Collection<? extends BaseChat> chats) {
        ArrayList<ChatListItem> items = new ArrayList<>();
        for (BaseChat chat : chats) {
            items.add(new ChatListItem(chat, MessageDataManager.INSTANCE.getLastCachedMessage(chat.getId(),
                    chat.getChatInfo())));
        }
        return items;
    }

    /**
     * The dialog's callback re-wraps the updated chat, which also reloads its last cached message,
     * and replaces its row. It runs through ViewUtils.runSafely with the current activity, and the
     * update is dropped when no list adapter exists.
     */
    protected void showChatDialog(final BaseChat chat) {
        MuteDurationDialog.create(chat, (updated) -> ViewUtils.runSafely(getActivity(), () -> {
            SortedAdapter adapter = getListAdapter();
            if (adapter != null) {
                ChatListItem wrapped = wrapChat(updated);
                adapter.updateItem(wrapped);
            }
        }), getContext());
    }

    /**
     * The host activity is cast to MainActivity, so this fragment must live inside one; when
     * detached, getActivity() is null and the call does nothing.
     */
    protected void openChat(BaseChat chat, RecipientType type) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.openChatWithType(chat.getId(), type);
        }
    }

    protected void setVisible(boolean isTypingVisible, View view) {
        view.setVisibility(isTypingVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Delegates to setVisible, so the result depends only on isVisible.
     */
    protected void setChatVisible(boolean isVisible, BaseChat baseChat, View view) {
        setVisible(isVisible, view);
    }


    protected ChatListItem wrapChat(BaseChat baseChat) {
        return new ChatListItem(baseChat,
                MessageDataManager.INSTANCE.getLastCachedMessage(baseChat.getId(),
                        baseChat.getChatInfo()));
    }

    @Override
    protected void onItemLongClick(View v, int subViewId, int position) {
        // The cast means the adapter of a chat list must hold ChatListItem entries; a null item at
        // the position is ignored.
        ChatListItem currentItem = (ChatListItem) getListAdapter().getItemAt(position);
        if (currentItem != null) {
            BaseChat chat = currentItem.getChat();

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.openChat(chat);
            }
        }
    }
}
