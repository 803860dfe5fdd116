package de.weldetia.stashcat.chat2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.actionmode.MessageActionMode;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.base.ModelListAdapter;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat.callbacks.ToggleRequests;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.customs.RoundedImageView;
import de.weldetia.stashcat.customs.UnreadBadgeManager;
import de.weldetia.stashcat.customs.gifview.EditTextFileSupport;
import de.weldetia.stashcat.dialogs.LeaveChannelDialog;
import de.weldetia.stashcat.dialogs.MuteDurationDialog;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.managers.ChatKeyManager;
import de.weldetia.stashcat.managers.MessageComposer;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.other.NotiService;
import de.weldetia.stashcat.other.SendService;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.KeyboardUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.conversation.ConversationIdRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public abstract class BaseChatFragment<T extends BaseEntity<T>, ViewHolder extends ModelViewHolder<T>, AdapterType extends ModelListAdapter<T, ViewHolder>> extends BaseContentFragment {


    protected AdapterType adapter;
    protected BaseChat chat;
    protected LinearLayoutManager layoutManager;
    protected MessageActionMode loader;
    protected MessageComposer dataHolder;
    private String logTag = ChatFragment.class.getSimpleName();
    protected ToolbarViews toolbarViews = new ToolbarViews();
    protected InputViews inputViews = new InputViews();
    protected boolean returningFromSettings = false;
    protected boolean hasMatchedMessage = false;
    TextView _titleView = null;

    private void showMemberCount() {
        final ArrayList<Long> users = chat.getUserIds();
        // An empty member list leaves the subtitle as it was; it is not hidden.
        if (users.size() > 0) {
            ViewUtils.runSafely(getActivity(), () -> {
                if (getActivity() != null) {
                    toolbarViews.subtitleView.setVisibility(View.VISIBLE);
                    // The count picks the plural form and fills the text, so 3 members gives the
                    // plural resource's form for 3.
                    toolbarViews.subtitleView.setText(getResources().getQuantityString(R.plurals.count_members, users.size(), users.size()));
                }
            });
        }
    }


    private void refreshChat(BaseChat baseChat) {
        // Stored before posting, so the posted block reads the new chat. Chat types other than
        // Conversation and Channel update only the title.
        chat = baseChat;
        ViewUtils.runSafely(getActivity(), () -> {
            applyChatTitle(chat);
            switch (chat.getChatInfo()) {
                case Conversation:
                    updateHeader();
                    break;
                case Channel:
                    showMemberCount();
                    break;
            }
        });
    }

    public void showFab() {
        // Only toggles between GONE and VISIBLE. An INVISIBLE button is left unchanged.
        if (toolbarViews.scrollBottomButton.getVisibility() == View.GONE) {
            toolbarViews.scrollBottomButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideFab() {
        if (toolbarViews.scrollBottomButton.getVisibility() == View.VISIBLE) {
            toolbarViews.scrollBottomButton.setVisibility(View.GONE);
        }
    }

    protected void scrollToPosition(final int position) {
        // Does nothing when detached or before the list view is assigned.
        if (getActivity() == null || toolbarViews.messageList == null) return;

        ViewUtils.runSafely(getActivity(), () -> toolbarViews.messageList.scrollToPosition(position));
    }

    @Override
    protected void initArguments(@NonNull Bundle arguments) {
        chat = (BaseChat) arguments.get("chat");
        // Only the presence of the key matters; its value is not read.
        hasMatchedMessage = arguments.containsKey("matchedMessage");
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity activity) {
        setHasOptionsMenu(true);

        final ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            // Action Bar konfigurieren
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setHomeAsUpIndicator((Drawable) null);

            supportActionBar.setDisplayShowCustomEnabled(true);

            View customView = supportActionBar.getCustomView();

            // View-Elemente referenzieren
            toolbarViews.subtitleView = supportActionBar.getCustomView().findViewById(R.id.ab_subtitle);
            toolbarViews.avatarView = supportActionBar.getCustomView().findViewById(R.id.iv_avatar);
            // The avatar and the text area both open chat info.
            toolbarViews.avatarView.setOnClickListener(v -> openChatInfo());

            LinearLayout clickTextArea = customView.findViewById(R.id.ll_click_area);
            clickTextArea.setOnClickListener(v -> openChatInfo());

            // Toolbar icon
            RelativeLayout upIcon = supportActionBar.getCustomView().findViewById(R.id.home_up);
            // The up icon is hidden unless shown here, and it goes back through the activity.
            upIcon.setVisibility(View.VISIBLE);
            upIcon.setOnClickListener(v -> goBack());
        }
    }

    protected void applyChatTitle(BaseChat chat) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = null;
        if (activity != null) {
            bar = activity.getSupportActionBar();
        }

        if (bar != null) {
            final TextView title = bar.getCustomView().findViewById(R.id.ab_title);

            bar.setTitle(chat.getName());
            title.setText(chat.getName());

        }
    }

    protected void setupChannelHeader(Channel channel) {
        applyChatTitle(channel);
        showMemberCount();
        VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_hash_smaller, null);
        toolbarViews.avatarView.setImageDrawable(vectorDrawable);
    }

    protected void setupConversationHeader(Conversation conversation) {
        applyChatTitle(conversation);
        final ArrayList<Long> usersArray = conversation.getUserIds();

        int size = usersArray.size();
        // Multi-user chats get the group icon. Exactly one id loads that user's picture. An empty
        // id list falls to the person icon.
        if (chat.hasMultipleUsers()) {
            toolbarViews.avatarView.setImageResource(R.drawable.ic_forum_small);
        } else if (size == 1) {
            User conversationUser = UserManager.INSTANCE.getUser(usersArray.get(0));
            ImageRequest imageRequest = new ImageRequest.ImageRequestBuilder(toolbarViews.avatarView, getContext())
                    .placeholder(R.drawable.ic_chat_small)
                    .cancelCheck(() -> getActivity() != null && !getActivity().isFinishing())
                    .build();
            ImageLoader.loadUserImage(imageRequest, conversationUser, false);

            // A user missing from UserManager shows as offline.
            toolbarViews.subtitleView.setText((conversationUser != null && conversationUser.isOnline()) ? getString(R.string.online) : getString(R.string.offline));
            toolbarViews.subtitleView.setVisibility(View.VISIBLE);
        } else {
            toolbarViews.avatarView.setImageResource(R.drawable.ic_person_48dp);
        }

    }

    protected void onScrolled(boolean isScrolled, int displayPosition) {
        StashLog.debug(logTag, "isScrolled: %b", isScrolled);
        StashLog.debug(logTag, "displayPosition: %d", displayPosition);
        // When not scrolled, jump to the bottom. Otherwise go one past the reported position, so
        // displayPosition 7 scrolls to 8.
        if (!isScrolled) {
            scrollToBottom();
        } else {
            scrollToPosition(displayPosition + 1);
        }
    }

    @Override
    protected boolean isReadyToSetup() {
        // Setup waits until initArguments has produced a chat.
        return chat != null;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Order matters: adapter, listeners and header are set up before onDataLoaded runs.
        // isReadyToSetup ensures chat is non-null here.
        setupAdapter();
        setupListeners();
        setupHeader();

        long chatId = chat.getId();
        RecipientType chatType = chat.getChatInfo();
        ChatManager.INSTANCE.setCurrentChatId(chatId, chatType);

        onDataLoaded();
    }

    @Override
    public boolean canNavigateBack() {
        // An open bottom sheet consumes the back press: it is hidden and navigation is refused.
        if (inputViews.uploadMenu != null && inputViews.uploadMenu.getVisibility() == View.VISIBLE) {
            onInputHidden();
            return false;
        }

        return super.canNavigateBack();
    }

    @Override
    public void navigateBack() {
        super.navigateBack();
    }

    @Override
    protected void onPrepare() {
        reload();
    }

    @Subscribe
    public void handleBadgeOnHomeUp(UnreadBadgeManager.UnreadCounts event) {
        StashLog.info(logTag, "home event");
        // The count is taken for this chat's recipient type.
        int unreadCount = event.getUnreadCount(chat.getChatInfo());
        ViewUtils.runSafely(getActivity(), () -> {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            RelativeLayout badgeContainer = bar.getCustomView().findViewById(R.id.badgeContainer);
            TextView badge = bar.getCustomView().findViewById(R.id.badge);
            String badgeText = String.valueOf(unreadCount);
            if (unreadCount > 0) {
                badgeContainer.setVisibility(View.VISIBLE);
                badge.setText(badgeText);
            } else {
                // The text is still set while hidden, so it is current when the badge shows again.
                badgeContainer.setVisibility(View.GONE);
                badge.setText(badgeText);
            }
        });
    }

    protected int firstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    protected int lastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    protected boolean isContentScrollable() {
        // Needs at least two items and a first visible position other than 0. With 5 items and
        // first visible 3 this is true; at position 0 it is false.
        return adapter.getItemCount() >= 2 && firstVisiblePosition() != 0;
    }


    protected abstract void onDataLoaded();

    protected void updateHeader() {
        if (getActivity() == null) return;

        // The online status is shown only for one-to-one conversations. Everything else shows the
        // member count.
        if (chat.getChatInfo() == RecipientType.Conversation && !chat.hasMultipleUsers()) {
            // Online Status
            final ArrayList<Long> userIds = chat.getUserIds();
            final ArrayList<User> users = UserManager.INSTANCE.getUsersFromArray(userIds);

            ViewUtils.runSafely(getActivity(), () -> {
                if (getActivity() != null) {
                    // With no resolvable user, the subtitle keeps its old text.
                    if (users != null && users.size() > 0) {
                        toolbarViews.subtitleView.setText((users.get(0).isOnline() ? getString(R.string.online) : getString(R.string.offline)));
                    }
                }
            });
        } else {
            showMemberCount();
        }
    }

    protected void setupHeader() {
        switch (chat.getChatInfo()) {
            case Conversation:
                setupConversationHeader((Conversation) chat);
                break;
            case Channel:
                setupChannelHeader((Channel) chat);
                break;
            default:
                applyChatTitle(chat);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        App.debugFlagE = true;
    }

    @Subscribe
    public void onChatUpdated(ChatManager.ChatUpdatedEvent e) {
        BaseChat chat = e.getChat();
        // Matches on id alone.
        if (chat.getId() == this.chat.getId()) {
            refreshChat(chat);
        }
    }

    @Subscribe
    public void onChatsUpdated(ChatManager.ChatsUpdatedEvent e) {
        // Only the added list is scanned, and the first match ends the loop.
        for (BaseChat chat : e.getAdded()) {
            if (chat.getId() == this.chat.getId()) {
                refreshChat(chat);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyboardUtils.setKeyboardListener(getActivity(), (keyboardVisible) -> {
            if (keyboardVisible) {
                StashLog.debug(logTag, "keyboardVisible --> scrollToBottom()");
                scrollToBottom();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that each invalidation rebuilds the list instead of appending duplicate
        // items.
        menu.clear();
        // The title shows the current mute state of the chat held by this fragment.
        menu.add(0, MenuAction.Mute.getValue(), 0, getResources().getString(chat.isMutedNow() ? R.string.nav_item_mute_on : R.string.nav_item_mute_off));
        menu.add(0, MenuAction.ChatInfo.getValue(), 0, getResources().getString(R.string.title_info));
        // Only channels get Leave. Every other chat type gets Archive instead.
        if (chat.getChatInfo() == RecipientType.Channel) {
            menu.add(0, MenuAction.Leave.getValue(), 0, getResources().getString(R.string.nav_item_leave));
        } else {
            menu.add(0, MenuAction.Archive.getValue(), 0, getResources().getString(R.string.nav_item_archive));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = null;
        final TopBarActivity activity = (TopBarActivity) getActivity();

        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }

        if (actionBar != null) {
            // setupToolbar, applyChatTitle and the badge handler look up their views in this
            // custom action bar view. It fills the bar, leaving the Toolbar's own title no room.
            actionBar.setCustomView(inflater.inflate(R.layout.custom_actionbar_imageview, null),
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Subscribe
    public void onFinishLoading(MessageDataManager.EventMarker e) {
        setProgressVisible(false);
    }

    @Subscribe
    public void onOpenChatByNotification(NotiService.ChatOpenEvent chatOpenEvent) {
        ViewUtils.runSafely(getActivity(), () -> {
            ChatFragment fragment = null;
            long id = chatOpenEvent.getChatId();
            if (chatOpenEvent.getChatType() == RecipientType.Conversation) {
                fragment = ChatFragment.newInstance(DataHolder.INSTANCE.getConversation(id));
            } else {
                final Channel channel = DataHolder.INSTANCE.getChannel(id);
                if (channel != null) {
                    fragment = ChatFragment.newInstance(channel);
                }
            }

            // No fragment means no replacement. The unlock check below still runs.
            if (fragment != null) {
                replaceFragment(fragment, false, R.id.container);
            }

            // Coming from the background, the unlock screen is shown over the new chat.
            if (App.isInBackground()) {
                AppLockWatcher.showUnlockScreen(getActivity());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int menuItemId = item.getItemId();
        MenuAction menuAction = MenuAction.valueOf(menuItemId);
        // Items this fragment did not add have no MenuAction and fall through to the superclass.
        if (menuAction == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (menuAction) {
            case Mute:
                // The dialog hands back the updated chat. Invalidating the menu rebuilds it in
                // onCreateOptionsMenu, so the mute label reflects the new state.
                MuteDurationDialog.create(chat, mutedChat -> {
                    chat = mutedChat;
                    refreshOptionsMenu();
                }, getContext());
                break;
            case ChatInfo:
                openChatInfo();
                break;
            case Leave:
                leaveChannel();
                break;
            case Archive:
                archiveConversation();
                break;
            case Home:
                goBack();
                break;
            case Files:
                replaceFragment(ChatFilesFragment.refreshChat(chat), false, R.id.container);
                break;
            case Messages:
                replaceFragment(ChatFragment.newInstance(chat), false, R.id.container);
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onPause() {
        if (chat != null) {
            // Runs only when a chat is set. The action mode is ended together with it.
            MessageDataManager.INSTANCE.finishChat(chat);

            if (loader != null) {
                loader.finishActionMode();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chat != null) {

            final long chatId = chat.getId();
            RecipientType chatType = chat.getChatInfo();
            ChatManager.INSTANCE.setCurrentChatId(chatId, chatType);

            StashLog.info(logTag, "onResume");
            UnreadBadgeManager.INSTANCE.postUnread();

            // These fields are cleared on every resume. openChatInfo sets returningFromSettings
            // and onActivityResult sets App.debugFlagE.
            returningFromSettings = false;
            App.debugFlagE = false;
            App.debugFlagF = true;

            // Take the manager's copy only when it differs from the one held here. setupHeader
            // then redraws the toolbar from whichever copy is kept.
            BaseChat loadedChat = ChatManager.INSTANCE.getChat(chatId, chatType);
            if (loadedChat != null && loadedChat.hasChanged(chat)) {
                chat = loadedChat;
            }

            setupHeader();
        }
    }

    @Subscribe
    public void onSent(SendService.SendResult sendResult) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop unregisters from each of these four objects in the same order.
        SocketManager.eventBus.register(this);
        NotiService.NotificationRegistry.register(this);
        UnreadBadgeManager.eventBus.register(this);
        ChatManager.getEventBus().register(this);
    }

    @Subscribe
    public void onStartLoading(MessageDataManager.PlaceholderEvent e) {
        setProgressVisible(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (chat != null) {
            // Reset the manager only if it still holds this chat, so a chat set by another screen
            // in the meantime is not wiped.
            RecipientType chatType = ChatManager.INSTANCE.getCurrentChatType();
            long chatId = ChatManager.INSTANCE.getCurrentChatId();
            if (chatType == chat.getChatInfo() && chatId == chat.getId()) {
                ChatManager.INSTANCE.setCurrentChatId(-1, RecipientType.NONE);
            }

        }
        // Unregisters from the same four objects that onStart registers with.
        SocketManager.eventBus.unregister(this);
        NotiService.NotificationRegistry.unregister(this);
        UnreadBadgeManager.eventBus.unregister(this);
        ChatManager.getEventBus().unregister(this);

        final FragmentActivity activity = getActivity();
        if (activity != null && toolbarViews.avatarView != null) {
            GlideHelper.with((Activity) activity).clear(toolbarViews.avatarView);
        }
    }

    protected void reload() {
        startLoading();
    }

    protected void startLoading() {
        // Runs on the shared pool rather than the main thread. onDataLoaded is handed over as the
        // callback.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            new ChatKeyManager(chat, this::onDataLoaded);
        });
    }

    protected abstract void setupAdapter();

    protected void setupListeners() {
    }

    protected void refreshOptionsMenu() {
        ViewUtils.runSafely(getActivity(), () -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        });
    }

    protected void scrollToBottom() {
        // Position 0 is used as the bottom of the list.
        scrollToPosition(0);
    }

    protected void leaveChannel() {
        // Progress stays visible until the dialog reports. Only a successful leave navigates back;
        // progress is hidden either way.
        setProgressVisible(true);

        // Channel verlassen
        LeaveChannelDialog.show(getContext(), chat.getId(), success -> {
            if (success) {
                StashLog.debug(logTag, "Channel erfolgreich verlassen");
                ViewUtils.runSafely(getActivity(), this::goBack);
            }

            setProgressVisible(false);

        });
    }

    protected void archiveConversation() {
        setProgressVisible(true);

        // Removal and navigation happen in onStarted. Progress is hidden in onFinished.
        ToggleRequests.setEnabled(new ConversationIdRequest(chat.getId()), new BaseCallbacks.BaseStateListener() {
            @Override
            public void onStarted() {
                StashLog.debug(logTag, "Conversation erfolgreich archiviert");
                ChatManager.INSTANCE.removeChat(chat);
                ViewUtils.runSafely(getActivity(), BaseChatFragment.this::goBack);
            }

            @Override
            public void onFinished() {
                setProgressVisible(false);
            }
        });

    }

    protected void openChatInfo() {
        final ChatMemberListFragment fragment = new ChatMemberListFragment();
        final Bundle args = new Bundle();
        args.putLong("chatID", chat.getId());
        args.putString("type", chat.getChatInfo().getText());
        fragment.setArguments(args);
        // Reset again in onResume.
        returningFromSettings = true;
        replaceFragment(fragment, true, R.id.container);
    }

    protected void onInputHidden() {

    }

    protected void goBack() {
        Activity activity = getActivity();
        // Does nothing once detached.
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    protected class InputViews {
        protected EditTextFileSupport messageInput;
        protected ImageButton micButton;
        protected ImageButton sendButton;
        protected ImageButton attachButton;
        protected FrameLayout uploadMenu;
        protected LinearLayout inputArea;
        protected LinearLayout useCamera;
        protected LinearLayout useVideo;
        protected LinearLayout useLocation;
        protected LinearLayout useAudio;
        protected LinearLayout selectFile;
    }

    protected class ToolbarViews {
        protected RoundedImageView avatarView;
        protected TextView subtitleView;
        protected TextView titleView;
        protected RecyclerView messageList;
        protected FrameLayout progressContainer;
        protected FloatingActionButton scrollBottomButton;
        protected FrameLayout typingIndicator;
        protected TextView typingText;
    }

    protected enum MenuAction {
        Mute(1),
        ChatInfo(2),
        Leave(3),
        Archive(4),
        Files(5),
        Messages(6),
        /**
         * Home uses the platform's up id, so it is matched like the other entries.
         */
        Home(android.R.id.home);

        private int numVal;

        MenuAction(int numVal) {
            this.numVal = numVal;
        }

        public int getValue() {
            return numVal;
        }

        /**
         * Ids map to actions; valueOf(int) returns null for ids not listed here, which sends the
         * item to the superclass handler. Each value must be unique, or a later constant
         * overwrites an earlier one in this map.
         */
        private static Map<Integer, MenuAction> map = new HashMap<>();

        static {
            for (MenuAction menuAction : MenuAction.values()) {
                map.put(menuAction.getValue(), menuAction);
            }
        }

        public static MenuAction valueOf(int menuAction) {
            return map.get(menuAction);
        }
    }
}
