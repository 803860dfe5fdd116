/*
 * Shows the user's channels in a sorted list and keeps that list in step with the chat and message
 * data managers through Guava event-bus events. The list adapter is created in initViews and is
 * always read back from the RecyclerView, so each handler checks whether it exists yet.
 * Subscriptions start in onCreateView and end in onDestroyView. Guava's EventBus calls subscribers
 * on the posting thread, so each handler that touches rows hands its work to ViewUtils.runSafely
 * with the current activity. Search filters the manager's channel array by name, and a row click
 * opens a popup menu with three actions.
 */
package de.weldetia.stashcat.fragments2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.adapters.chats.ChannelListAdapter;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.dialogs.ChooserDialog;
import de.weldetia.stashcat.dialogs.LeaveChannelDialog;
import de.weldetia.stashcat.model.ChatListItem;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

public class ChannelsFragment extends BaseChatListFragment<ChatListItem> {
    public static final String TAG = ChannelsFragment.class.getSimpleName();

    /**
     * The callback passed to the dialog does nothing, so this path never changes the list itself;
     * rows change only through the bus handlers below.
     */
    private void leaveChannel(@NonNull Channel exitChannel) {
        LeaveChannelDialog.show(
                getContext(),
                exitChannel.getId(),
                z -> {
                }
        );
    }

    /**
     * Returns null while recyclerView is null; otherwise it casts whatever adapter is attached,
     * which initViews sets to a ChannelListAdapter.
     */
    @Nullable
    protected ChannelListAdapter getChannelAdapter() {
        return recyclerView != null ? (ChannelListAdapter) recyclerView.getAdapter() : null;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        // The adapter is kept only on the view and not in a field, so this class reaches it again
        // through getChannelAdapter.
        ChannelListAdapter adapter = new ChannelListAdapter(itemListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onItemClick(View view, int viewType, int position) {
        // The adapter is used here without a null check, so this assumes the views exist when a
        // click arrives; a null item for a stale position is handled by the check below.
        ChatListItem item = getChannelAdapter().getItemAt(position);
        if (item != null) {
            final BaseChat chat = item.getChat();

            if (getActivity() != null) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.END);

                // The mute state is read once, when the menu is built, to pick the first item's
                // label.
                boolean isMuted = chat.isMutedNow();

                // Item ids 1, 2 and 3 are the keys the click listener switches on; changing an id
                // here needs the matching case below changed too.
                popupMenu.getMenu().add(0, 1, 0, getString(isMuted ? R.string.nav_item_mute_on : R.string.nav_item_mute_off));
                popupMenu.getMenu().add(0, 2, 0, getString(R.string.title_info));
                popupMenu.getMenu().add(0, 3, 0, getString(R.string.nav_item_leave));

                popupMenu.setOnMenuItemClickListener(item1 -> {

                    switch (item1.getItemId()) {
                        case 1:
                            showChatDialog(chat);
                            break;
                        case 2:
                            this.openChat(chat, RecipientType.Channel);
                            break;
                        case 3:
                            // The cast relies on the list holding channel chats, as it is filled
                            // from the channel array and from channel events.
                            leaveChannel((Channel) chat);
                            break;
                    }
                    // Returning false reports the menu click as not consumed.
                    return false;
                });
                popupMenu.show();

            }
        }
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        // Fills the list at once from the manager's cached channels. If that cache is empty while
        // an update is running, the spinner stays up until onUpdateEnded or updated hides it.
        ArrayList<Channel> channels = chatManager.getChannelsArray();

        getChannelAdapter().replaceData(wrapChats(channels));
        if (channels.size() == 0 && chatManager.isUpdatingChannels()) {
            setProgressVisible(true);
        }
    }

    @Override
    protected void onQueryChanged(@NonNull String newQuery) {
        ChannelListAdapter adapter = getChannelAdapter();

        if (adapter != null) {
            // Lowercasing both the query and each name makes the match case-insensitive: query
            // "Dev" keeps a channel named "backend-devs".
            newQuery = newQuery.toLowerCase();
            // newQuery was reassigned, so it is copied into a final local that the lambda can
            // capture.
            final String finalNewQuery = newQuery;
            adapter.replaceData(wrapChats(Lists.newArrayList(Iterables.filter(chatManager.getChannelsArray(),
                                                   channel -> channel.getName().toLowerCase().contains(finalNewQuery)))));
        }
    }

    @Override
    void setupContent(View rootView) {
        // The two labels sit at indexes 0 and 1, and those indexes are the cases handled in the
        // listener below.
        ChooserDialog chooser = ChooserDialog.newInstance(null,
                                                          new String[]{
                                                                  getString(R.string.bn_new_channel),
                                                                  getString(R.string.bn_join_channel)});

        chooser.setListener((view, int_item) -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                switch (int_item) {
                    case 0:
                        activity.showInfo();
                        break;
                    case 1:
                        activity.showFileList();
                        break;
                }
            }
        });
        // The chooser is shown only while the fragment still has a FragmentManager.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            chooser.show(fragmentManager, "Chooser");
        }
    }

    @Subscribe
    public void cleared(ChatManager.ChannelsClearedEvent event) {
        // Only the visible rows are cleared; the manager's channel data is not touched.
        ViewUtils.runSafely(getActivity(), () -> {
            ChannelListAdapter adapter = getChannelAdapter();
            if (adapter != null) {
                adapter.clearItems();
            }
        });
    }

    @Nullable
    @Override
    protected SortedAdapter getListAdapter() {
        return getChannelAdapter();
    }

    @Subscribe
    public void inserted(ChatManager.ChannelInsertedEvent event) {
        Runnable runnable = () -> {
            if (isReadyToShow()) {
                // Emptiness is checked before the insert, so the list scrolls to the top only when
                // this channel is the first row added to an empty list.
                boolean needTopScroll = isListEmpty();
                ChannelListAdapter adapter = getChannelAdapter();

                if (adapter != null) {
                    adapter.addItem(wrapChat(event.getChat()));
                    if (needTopScroll) {
                        recyclerView.scrollToPosition(0);
                    }
                }
            }
        };
        ViewUtils.runSafely(getActivity(), runnable);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Registration happens before the base class builds the view, so an event can arrive while
        // recyclerView is still null; the adapter null checks in the handlers cover that case.
        ChatManager.getEventBus().register(this);
        MessageDataManager.getEventBus().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ChatManager.getEventBus().unregister(this);
        MessageDataManager.getEventBus().unregister(this);
    }

    @Subscribe
    public void onLastMessageChanged(MessageDataManager.LastMessageChangedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> {
            ChannelListAdapter adapter = getChannelAdapter();
            if (adapter != null) {
                adapter.onMessageReceived(event);
            }
        });
    }

    @Subscribe
    public void onMessagesLoaded(MessageDataManager.MessagesLoadedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> {
            ChannelListAdapter adapter = getChannelAdapter();
            if (adapter != null) {
                // After messages load, the whole list is rebuilt from the manager's channel array
                // instead of patched row by row.
                adapter.replaceData(wrapChats(chatManager.getChannelsArray()));
            }
        });
    }

    @Override
    public void onRefresh() {
        StashLog.d(TAG, "onRefresh swiped");

        // Asks the manager to fetch the channels again; the swipe spinner is stopped in
        // onUpdateEnded when ChannelsUpdateFinishedEvent arrives.
        chatManager.updateChannels(false);
    }

    @Override
    public void onResume() {
        super.onResume();


        // On return to the fragment, updateItems is given the manager's current channels, read
        // here through the ChatManager singleton and not through the chatManager field.
        ChannelListAdapter adapter = getChannelAdapter();
        if (adapter != null) {
            adapter.updateItems(wrapChats(ChatManager.INSTANCE.getChannelsArray()));
        }
    }

    @Subscribe
    public void onUpdateEnded(ChatManager.ChannelsUpdateFinishedEvent event) {
        setRefreshing(false);
        setProgressVisible(false);
    }

    @Subscribe
    public void removed(ChatManager.ChannelRemovedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> { if (isReadyToShow()) {
            ChannelListAdapter adapter = getChannelAdapter();
            if (adapter != null) {
                // A new ChatListItem wrapping the removed chat is passed in, so removeItem has to
                // match the row by value and not by object identity.
                adapter.removeItem(new ChatListItem(event.getChat(), null));
            }
        }});
    }

    @Subscribe
    public void update(ChatManager.ChannelUpdatedEvent event) {
        Runnable runnable = () -> {
            if (isReadyToShow()) {
                // This uses the same top-scroll rule as inserted: the list jumps to the first row
                // only if it was empty before the update.
                boolean needTopScroll = isListEmpty();
                ChannelListAdapter adapter = getChannelAdapter();
                if (adapter != null) {
                    adapter.updateItem(wrapChat(event.getChat()));
                    if (needTopScroll) {
                        recyclerView.scrollToPosition(0);
                    }
                }
            }
        };
        ViewUtils.runSafely(getActivity(), runnable);
    }

    @Subscribe
    public void updated(ChatManager.ChannelsUpdatedEvent event) {
        // The progress indicator is hidden on the posting thread, before the list work is queued.
        setProgressVisible(false);
        Runnable runnable = () -> {
            if (searchView != null) {
                // Close the searchbox if it's open
                searchView.setIconified(true);
            }

            if (isReadyToShow()) {
                boolean needTopScroll = isListEmpty();
                ChannelListAdapter adapter = getChannelAdapter();
                if (adapter != null) {
                    // The added, current and removed channel sets are each wrapped into rows and
                    // passed separately, so the adapter can apply inserts, updates and removals in
                    // one call.
                    adapter.applyChanges(wrapChats(event.getAdded()), wrapChats(event.getChats()), wrapChats(event.getRemoved()));
                    if (needTopScroll) {
                        recyclerView.scrollToPosition(0);
                    }
                }
            }
        };
        ViewUtils.runSafely(getActivity(), runnable);
    }

}
