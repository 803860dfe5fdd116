/*
 * Shows the user's conversations in a recycler list built from ChatManager's conversation array,
 * wrapped as ChatListItems for a ConversationListAdapter. The list is filled when the view is
 * inflated, refreshed on resume, filtered by member names when the search query changes, and kept
 * in sync through Guava EventBus subscriptions to ChatManager, UserManager and MessageDataManager.
 * Those registrations start in onCreateView and end in onDestroyView. Most handlers do their
 * adapter work through ViewUtils.runSafely and skip it when the adapter is absent. A per-item
 * popup offers three actions; archiving calls the API and removes the conversation locally only in
 * the success callback.
 */
package de.weldetia.stashcat.fragments2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.adapters.chats.ConversationListAdapter;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.ChatManager.ConversationInsertedEvent;
import de.weldetia.stashcat.chat.ChatManager.ConversationRemovedEvent;
import de.weldetia.stashcat.chat.ChatManager.ConversationUpdatedEvent;
import de.weldetia.stashcat.chat.ChatManager.ConversationsClearedEvent;
import de.weldetia.stashcat.chat.ChatManager.ConversationsUpdateFinishedEvent;
import de.weldetia.stashcat.chat.ChatManager.ConversationsUpdatedEvent;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.chat.MessageDataManager.LastMessageChangedEvent;
import de.weldetia.stashcat.chat.MessageDataManager.MessagesLoadedEvent;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.model.ChatListItem;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.conversation.ConversationIdRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

public class ConversationListFragment
        extends BaseChatListFragment<ChatListItem> {

    public static final String TAG = ConversationListFragment.class.getSimpleName();

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // getConversationAdapter later recovers this adapter by casting whatever the recycler view
        // holds.
        ConversationListAdapter adapter = new ConversationListAdapter(itemListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onItemClick(View v, int type, int position) {
        // The popup uses ids 1, 2 and 3. Item 1's label depends on the current mute state, and it
        // opens showChatDialog. Item 2 calls openChat with the conversation type. Item 3 archives
        // the conversation. Every branch returns false.
        if (getActivity() == null)
            return;
        final ConversationListAdapter adapter = getConversationAdapter();
        final BaseChat chat = adapter.getItemAt(position).getChat();
        PopupMenu popMenu = new PopupMenu(getActivity(), v, Gravity.END);
        final Menu menu = popMenu.getMenu();
        boolean isMuted = chat.isMutedNow();
        menu.add(Menu.NONE, 1, Menu.NONE, getString(isMuted
                                                    ? R.string.nav_item_mute_on
                                                    : R.string.nav_item_mute_off));
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.title_info));
        menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.nav_item_archive));
        popMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: {
                    showChatDialog(chat);
                    return false;
                }
                case 2: {
                    openChat(chat, RecipientType.Conversation);
                    return false;
                }
                case 3: {
                    // The cast holds because the adapter is filled only from
                    // getConversationsArray.
                    archiveConversation((Conversation) chat, v);
                    break;
                }
                default:
                    break;
            }
            return false;
        });
        popMenu.show();
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        // When the list is empty while ChatManager is still fetching, the spinner is shown.
        // onUpdateEnded or updated hides it later.
        ArrayList<Conversation> conversations = chatManager.getConversationsArray();

        ConversationListAdapter adapter = getConversationAdapter();
        if (adapter == null) {
            return;
        }

        adapter.replaceData(wrapChats(conversations));

        if (conversations.size() == 0 && chatManager.isUpdatingConversations()) {
            setProgressVisible(true);
        }
    }

    @Override
    protected void onQueryChanged(String queryText) {
        // Each conversation's member names are joined as first, space, last, with no separator
        // between users, then lowercased and matched as a substring. With members Anna Berg and
        // Tom Lee, the query "ann" matches "anna bergtom lee". An empty query keeps every
        // conversation.
        final String query = queryText.toLowerCase();
        ArrayList<Conversation> filteredConversations = Lists.newArrayList(Iterables.filter(chatManager.getConversationsArray(),
                                                 conversation -> {
                                                     StringBuilder builder = new StringBuilder();
                                                     for (User user : UserManager.INSTANCE.getUsersFromArray(
                                                             conversation.getUserIds())) {
                                                         builder.append(user.getFirstName())
                                                                .append(" ")
                                                                .append(user.getLastName());
                                                     }
                                                     return new String(
                                                             builder).toLowerCase().contains(query);
                                                 }));

        ConversationListAdapter adapter = getConversationAdapter();
        if (adapter != null)
            adapter.replaceData(wrapChats(filteredConversations));
    }

    @Override
    void setupContent(View view) {
        // Assumes the host activity is a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showNotes();
        }
    }

    /* ------------------------------------------------------
    Event Receivers
    ------------------------------------------------------ */

    @Subscribe
    public void cleared(ConversationsClearedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> {
            ConversationListAdapter adapter = getConversationAdapter();
            if (adapter != null) {
                adapter.clearItems();
            }
        });
    }

    @Nullable
    protected ConversationListAdapter getConversationAdapter() {
        // Returns null before the recycler view exists. The cast relies on initViews having
        // installed a ConversationListAdapter.
        return recyclerView != null ? (ConversationListAdapter) recyclerView.getAdapter() : null;
    }

    @Nullable
    @Override
    protected SortedAdapter getListAdapter() {
        return getConversationAdapter();
    }

    @Subscribe
    public void inserted(ConversationInsertedEvent event) {
        Runnable doOnUi = () -> {
            ConversationListAdapter adapter = getConversationAdapter();
            // isReadyToShow gates the change. When the list was empty, it scrolls to the top so
            // the first conversation to arrive is visible.
            if (isReadyToShow() && adapter != null) {
                boolean wasEmpty = isListEmpty();
                adapter.addItem(wrapChat(event.getChat()));
                if (wasEmpty) {
                    recyclerView.scrollToPosition(0);
                }
            }
        };

        ViewUtils.runSafely(getActivity(), doOnUi);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Guava delivers events to the @Subscribe methods only while registered. Each of the three
        // registrations is paired with an unregister in onDestroyView, so handlers stop once the
        // view is gone.
        ChatManager.getEventBus().register(this);
        UserManager.getEventBus().register(this);
        MessageDataManager.getEventBus().register(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ChatManager.getEventBus().unregister(this);
        UserManager.getEventBus().unregister(this);
        MessageDataManager.getEventBus().unregister(this);
    }

    @Subscribe
    public void onLastMessageChanged(LastMessageChangedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> {
            ConversationListAdapter adapter = getConversationAdapter();
            if (adapter != null) {
                adapter.onMessageReceived(event);
            }
        });
    }

    @Subscribe
    public void onMessagesLoaded(MessagesLoadedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> {
            ConversationListAdapter adapter = getConversationAdapter();
            if (adapter != null) {
                // After a message load, the whole list is rebuilt from ChatManager rather than
                // patched.
                adapter.replaceData(wrapChats(chatManager.getConversationsArray()));
            }
        });
    }

    @Override
    public void onRefresh() {
        StashLog.d(TAG, "onRefresh swipe");
        // The refresh indicator is cleared in onUpdateEnded when ChatManager posts
        // ConversationsUpdateFinishedEvent.
        chatManager.updateConversations(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConversationListAdapter adapter = getConversationAdapter();
        if (adapter != null) {
            // Uses updateItems rather than replaceData, to pick up changes made while the fragment
            // was paused.
            adapter.updateItems(wrapChats(ChatManager.INSTANCE.getConversationsArray()));
        }
    }

    @Subscribe
    public void onUpdateEnded(ConversationsUpdateFinishedEvent event) {
        setRefreshing(false);
        setProgressVisible(false);
    }

    @Subscribe
    public void removed(ConversationRemovedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> {
            ConversationListAdapter adapter = getConversationAdapter();
            if (isReadyToShow() && adapter != null) {
                adapter.removeItem(new ChatListItem(event.getChat()));
            }
        });
    }

    @Subscribe
    public void update(ConversationUpdatedEvent event) {
        Runnable doOnUi = () -> {
            ConversationListAdapter adapter = getConversationAdapter();
            if (isReadyToShow() && adapter != null) {
                boolean wasEmpty = isListEmpty();
                // Same gating and scroll-to-top rule as inserted, but it updates an existing entry
                // instead of adding one.
                adapter.updateItem(wrapChat(event.getChat()));
                if (wasEmpty) {
                    // scroll to top when the list was empty
                    recyclerView.scrollToPosition(0);
                }
            }
        };

        ViewUtils.runSafely(getActivity(), doOnUi);
    }

    @Subscribe
    public void updated(ConversationsUpdatedEvent event) {
        setProgressVisible(false);
        ViewUtils.runSafely(getActivity(), () -> {
            // Collapsing the search view first means the batch is applied to the full list, not a
            // filtered one.
            if (searchView != null) {
                searchView.setIconified(true);
            }
            ConversationListAdapter adapter = getConversationAdapter();
            if (isReadyToShow() && adapter != null) {
                boolean wasEmpty = isListEmpty();
                // Passes the event's added, chats and removed lists, each wrapped, in that order.
                adapter.applyChanges(wrapChats(event.getAdded()), wrapChats(event.getChats()),
                                     wrapChats(event.getRemoved()));
                if (wasEmpty) {
                    // scroll to top when the list was empty
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    private void archiveConversation(Conversation conversation, View view) {
        View progressView = view.findViewById(R.id.progressBar);
        // Shows the row's progress bar while the request runs. Both callbacks hide it again.
        setChatVisible(true, conversation, progressView);
        ConversationIdRequest conversationIdRequest = new ConversationIdRequest(
                conversation.getId());
        apiClient.getGroupApi().archiveConversation(conversationIdRequest, (r) -> {
            ViewUtils.runSafely(getActivity(), () -> {
                setChatVisible(false, conversation, progressView);
                getConversationAdapter().removeItem(new ChatListItem(conversation, null));
            });
            // The local chat store is updated in the success callback itself, while the adapter
            // removal is routed through runSafely.
            chatManager.removeChat(conversation);

        }, (error) -> {
            ComponentUtils.handleApiError(error);
            setChatVisible(false, conversation, progressView);
        });
    }
}
