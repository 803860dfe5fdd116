package de.weldetia.stashcat.chat2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.actionmode.MessageActionMode;
import de.weldetia.stashcat.activities.BaseActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.MessageAdapter;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.customs.UnreadBadgeManager;
import de.weldetia.stashcat.customs.gifview.EditTextFileSupport;
import de.weldetia.stashcat.messageinfo.MessageInfoFragmentFactory;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.managers.MessageComposer;
import de.weldetia.stashcat.other.NotiService;
import de.weldetia.stashcat.other.SendService;
import de.weldetia.stashcat.transfer.TransferPayloads;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.FileUploader;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat.utils.ViewUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ChatFragment extends BaseChatFragment<Message, ModelViewHolder<Message>, MessageAdapter> {

    private String logTag3 = ChatFragment.class.getSimpleName();

    private Handler typingHandler;
    private Runnable typingRunnable;
    private boolean isTyping, skipNextRefresh = false;
    private long lastTypingSentTime;
    private final Map<Long, Long> typingUsers = new HashMap<>();
    private boolean isLoadingOlder = false;

    @Override
    public void showFab() {
        // Visibility is compared first so repeated scroll callbacks do not reset an unchanged
        // view.
        if (toolbarViews.scrollBottomButton.getVisibility() == View.GONE) {
            toolbarViews.scrollBottomButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideFab() {
        if (toolbarViews.scrollBottomButton.getVisibility() == View.VISIBLE) {
            toolbarViews.scrollBottomButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupToolbar(@NonNull final AppCompatActivity hostActivity) {
        super.setupToolbar(hostActivity);

        ActionBar ab = hostActivity.getSupportActionBar();
        if (ab != null) {
            ((RelativeLayout) ab.getCustomView().findViewById(R.id.home_up)).setVisibility(View.VISIBLE);

            // In matched-message mode the up button shows a close icon, since back finishes the
            // activity.
            if (hasMatchedMessage) {
                ((ImageView) ab.getCustomView().findViewById(R.id.home_up_icon)).setImageResource(R.drawable.ic_close_white_24px);
            }
        }
    }

    @Override
    protected void setupViews(@NonNull View rootView, @NonNull final Context context) {
        inputViews.uploadMenu = (FrameLayout) findView(R.id.upload_menu);
        if (inputViews.uploadMenu != null) {
            inputViews.useCamera = (LinearLayout) findView(R.id.ll_use_camera);
            inputViews.useCamera.setOnClickListener(uploadMenuClickListener);
            inputViews.selectFile = (LinearLayout) findView(R.id.ll_select_file);
            inputViews.selectFile.setOnClickListener(uploadMenuClickListener);
            inputViews.useLocation = (LinearLayout) findView(R.id.ll_use_location);
            inputViews.useLocation.setOnClickListener(uploadMenuClickListener);
            inputViews.useVideo = (LinearLayout) findView(R.id.ll_use_video);
            inputViews.useVideo.setOnClickListener(uploadMenuClickListener);
            inputViews.useAudio = (LinearLayout) findView(R.id.ll_use_audio);
            inputViews.useAudio.setOnClickListener(uploadMenuClickListener);

            inputViews.inputArea = (LinearLayout) findView(R.id.input_area);

            // The location option shows if sharing is either enabled or permitted.
            boolean show_location_logic = App.getFileCache().isLocationSharingEnabled() || App.getFileCache().isLocationSharingPermitted();
            inputViews.useLocation.setVisibility(show_location_logic ? View.VISIBLE : View.GONE);
        }

        progressBar = (ProgressBar) findView(R.id.progressBar);
        toolbarViews.messageList = (RecyclerView) findView(R.id.messages);
        toolbarViews.messageList.setHasFixedSize(true);
        layoutManager = (LinearLayoutManager) toolbarViews.messageList.getLayoutManager();
        layoutManager.setReverseLayout(true);

        inputViews.attachButton = (ImageButton) findView(R.id.ib_attach);
        inputViews.attachButton.setOnClickListener(uploadMenuClickListener);
        inputViews.sendButton = (ImageButton) findView(R.id.send);
        inputViews.sendButton.setOnClickListener((v) -> dataHolder.attemptSend());
        setSendButtonEnabled(false);

        inputViews.messageInput = (EditTextFileSupport) findView(R.id.message_input);
        inputViews.messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled as soon as there is at least one character and disabled in
                // afterTextChanged when the field is empty. Each keystroke also reschedules the
                // app lock.
                if (inputViews.messageInput.getText().length() >= 1) {
                    setSendButtonEnabled(true);
                }
                AppLockWatcher.scheduleLock();

                // Throttles typing events to at most one per 5000 ms. lastTypingSentTime starts at
                // 0, so the first keystroke always sends. With keystrokes at 0 s, 3 s and 6 s,
                // events go out at 0 s and 6 s only.
                long diffSinceLastSent = System.currentTimeMillis() - lastTypingSentTime;
                if (diffSinceLastSent >= 5000) {
                    sendTypingEvent();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputViews.messageInput.getText().length() < 1) {
                    setSendButtonEnabled(false);
                }
            }
        });

        toolbarViews.typingIndicator = (FrameLayout) findView(R.id.fl_is_typing);
        toolbarViews.typingText = (TextView) findView(R.id.tv_typing);

        toolbarViews.scrollBottomButton = (FloatingActionButton) findView(R.id.fb_scroll_bottom);
        toolbarViews.scrollBottomButton.setOnClickListener((v) -> scrollToBottom());

        inputViews.messageInput.setImeContentHandler(new EditTextFileSupport.ImageContentListener() {
            @Override
            public boolean onGifCommitted(final InputContentInfoCompat inputContentInfoCompat) {
                return handleContentInserted(inputContentInfoCompat);
            }

            @Override
            public boolean onPngCommitted(final InputContentInfoCompat inputContentInfoCompat) {
                return handleContentInserted(inputContentInfoCompat);
            }

            @Override
            public boolean onJpgCommitted(final InputContentInfoCompat inputContentInfoCompat) {
                return handleContentInserted(inputContentInfoCompat);
            }

            @Override
            public boolean onWebpCommitted(final InputContentInfoCompat inputContentInfoCompat) {
                return handleContentInserted(inputContentInfoCompat);
            }

            @Override
            public boolean onBmpCommitted(final InputContentInfoCompat inputContentInfoCompat) {
                return handleContentInserted(inputContentInfoCompat);
            }
        });
    }

    /**
     * Returns true only when an upload was started, telling the keyboard the content was taken.
     * When import is not allowed it shows a notice and returns false. Every callback ends with the
     * same call on the content info, so it runs on quota errors, success and failure alike.
     */
    private boolean handleContentInserted(InputContentInfoCompat inputContentInfoCompat) {
        if (!App.getFileCache().isFileImportAllowed()) {
            FileUploader.showImportNotAllowed(getActivity(), true);
        } else {
            FileUploader fileUploader = new FileUploader(getActivity());
            fileUploader.uploadUriWithCallback(ContextType.Personal,
                    preferences.getUserId(),
                    inputContentInfoCompat.getContentUri(),
                    inputContentInfoCompat.getLinkUri(),
                    inputContentInfoCompat.getDescription().getMimeType(0),
                    new FileUploader.UploadCallback() {
                        @Override
                        public void onQuotaExceeded(long quota, long size) {
                            inputContentInfoCompat.releasePermission();
                        }

                        @Override
                        public void onUploadSuccess(File file) {
                            dataHolder.addAttachment(file, "");

                            inputContentInfoCompat.releasePermission();
                        }

                        @Override
                        public void onUploadFailed(ContentInfo contentInfo) {
                            inputContentInfoCompat.releasePermission();
                        }
                    }, false, false);

            return true;
        }
        return false;
    }


    @Override
    protected void applyChatTitle(final BaseChat chat) {

        super.applyChatTitle(chat);
    }

    @Override
    protected void setupChannelHeader(final Channel chat) {
        super.setupChannelHeader(chat);
        // Users who cannot write to the channel get no input area at all.
        if (!chat.canWrite(App.getFileCache().getUserId())) {
            if (inputViews.inputArea != null) {
                inputViews.inputArea.setVisibility(View.GONE);
            }
        }
    }

    private void showMemberCount() {
        final ArrayList<Long> userIds = chat.getUserIds();
        // With no member ids the count view is left as it is.
        if (userIds.size() > 0) {
            ViewUtils.runSafely(getActivity(), () -> {
                if (getActivity() == null) return;
                toolbarViews.subtitleView.setVisibility(View.VISIBLE);
                toolbarViews.subtitleView.setText(getResources().getQuantityString(R.plurals.count_members, userIds.size(), userIds.size()));
            });
        }
    }

    @Override
    protected void setupConversationHeader(final Conversation chat) {

        super.setupConversationHeader(chat);
    }


    @Override
    protected boolean isReadyToSetup() {
        return chat != null;
    }

    @Override
    protected void restoreState(final Bundle instanceState) {
        super.restoreState(instanceState);

        long chatId = chat.getId();
        RecipientType recipientType = chat.getChatInfo();

        FragmentActivity activity;
        if ((activity = getActivity()) != null) {
            // The composer is bound to this chat's id, type and encryption key. When the fragment
            // has no activity it is not created.
            dataHolder = new MessageComposer(activity,
                    chatId,
                    recipientType,
                    ChatManager.INSTANCE.getEncryptionKey(recipientType, chatId),
                    inputViews.messageInput, new MessageComposer.ComposerListener() {
                @Override
                public void onPreSend() {

                }

                @Override
                public void onMessageSent(final Message message) {
                    adapter.updateItem(message);
                    scrollToBottom();
                }

                @Override
                public void onAttachmentStateChanged(boolean hasAttachment) {
                    inputViews.attachButton.setSelected(hasAttachment);
                }
            }
            );
        }

        // A no-argument Handler binds to the looper of the calling thread, so the typing runnable
        // runs on that thread.
        typingHandler = new Handler();
    }

    /**
     * While the upload menu is open, back closes it and the fragment stays.
     */
    @Override
    public boolean canNavigateBack() {

        if (inputViews.uploadMenu != null && inputViews.uploadMenu.getVisibility() == View.VISIBLE) {
            onInputHidden();
            return false;
        } else {
            return super.canNavigateBack();
        }
    }

    @Override
    public boolean shouldShowTitle() {
        return true;
    }

    @Override
    public boolean isNavigationRoot() {
        return true;
    }

    @Override
    @Subscribe
    public void handleBadgeOnHomeUp(UnreadBadgeManager.UnreadCounts event) {

        StashLog.d(logTag3, "home event");
        // Uses the channel total for channels and the conversation total otherwise. The badge is
        // not shown in matched-message mode.
        final int count = chat.getChatInfo() == RecipientType.Channel ? event.getChannelCount() : event.getConversationCount();
        if (!hasMatchedMessage) {
            ViewUtils.runSafely(getActivity(), () -> {
                AppCompatActivity activity = ((AppCompatActivity) getActivity());
                ActionBar ab = activity != null ? activity.getSupportActionBar() : null;
                if (ab == null)
                    return;

                RelativeLayout parentContainer = (RelativeLayout) ab.getCustomView().findViewById(R.id.badgeContainer);
                TextView badge = (TextView) ab.getCustomView().findViewById(R.id.badge);
                String nf = String.valueOf(count);
                // The text is set in both branches so the hidden badge never keeps a stale number.
                if (count > 0) {
                    parentContainer.setVisibility(View.VISIBLE);
                    badge.setText(nf);
                } else {
                    parentContainer.setVisibility(View.GONE);
                    badge.setText(nf);
                }
            });
        }
    }


    /**
     * In matched-message mode it jumps to that message instead of loading the latest ones.
     */
    @Override
    protected void onDataLoaded() {
        Bundle args = getArguments();
        if (args == null || !hasMatchedMessage) {
            loadMessages();
        } else {
            jumpToMatchedMessage();
        }
    }

    private void loadMessages() {
        setProgressVisible(true);

        MessageDataManager.INSTANCE.loadMessagesFromDB(chat, new MessageDataManager.MessageLoadCallback() {
            @Override
            public void onFailure() {
                setProgressVisible(false);
            }

            @Override
            public void onMessagesReceived(final ArrayList<Message> messages) {
                // Scroll state is captured before the items change and passed to onScrolled
                // afterwards, so the position can be judged against the old layout.
                boolean wasScrollable = isContentScrollable();
                int firstVisiblePosition = firstVisiblePosition();

                ViewUtils.runSafely(getActivity(), () ->
                        adapter.updateItems(messages));

                updateHeader();
                onScrolled(wasScrollable, firstVisiblePosition);
                setProgressVisible(false);
            }
        });
    }


    /**
     * Reads the message under "matchedMessage", the key openChatWithMessage writes.
     */
    private void jumpToMatchedMessage() {
        hasMatchedMessage = true;
        Bundle args = getArguments();
        if (args != null) {
            Parcelable fromJSON = args.getParcelable("matchedMessage");
            Message matchedMessage = (Message) fromJSON;
            MessageDataManager.INSTANCE.jumpToMessage(chat, matchedMessage);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ComponentUtils.handleActivityResult(getActivity(), requestCode, resultCode, data, 0,
                new ComponentUtils.ComponentCallback() {
                    @Override
                    public void onFileSelected(File attachService, String privatePath) {
                        dataHolder.addAttachment(attachService, privatePath);
                    }

                    @Override
                    public void onApiError(ContentInfo contentInfo) {

                    }

                    @Override
                    public void onLocationSelected(Location location, String path) {
                        dataHolder.attachLocation(location, path);
                    }
                },
                ContextType.findByMessageType(chat.getChatInfo()), chat.getId());
    }

    /**
     * Reloads only when the changed key is for this exact chat, matching both id and type.
     */
    @Subscribe
    public void onChatKeyChanged(ChatManager.ChatKeyChangedEvent event) {
        BaseChat chat = event.getChat();

        long chatId = this.chat.getId();
        RecipientType recipientType = this.chat.getChatInfo();
        if (chat.getId() == chatId && chat.getChatInfo() == recipientType) {
            onDataLoaded();
        }
    }

    @Override
    @Subscribe
    public void onChatsUpdated(ChatManager.ChatsUpdatedEvent event) {
        for (BaseChat chat : event.getAdded()) {
            if (chat.getId() == this.chat.getId()) {
                updateChat(chat);
                break;
            }
        }
    }

    @Override
    @Subscribe
    public void onChatUpdated(ChatManager.ChatUpdatedEvent event) {
        BaseChat chat = event.getChat();
        if (chat.getId() == this.chat.getId()) {
            updateChat(chat);
        }
    }

    private void updateChat(BaseChat chatMsg) {
        chat = chatMsg;
        ViewUtils.runSafely(getActivity(), () -> {
            // Conversations refresh their header, while channels refresh the member count.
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


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // the way to the chat's files tab, as ChatFilesFragment adds the way back (MenuAction.Messages)
        menu.add(0, MenuAction.Files.getValue(), 0, getResources().getString(R.string.files));
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    @Subscribe
    public void onFinishLoading(MessageDataManager.EventMarker marker) {
        setProgressVisible(false);
    }

    @Subscribe
    public void onMessageUpdated(MessageDataManager.MessageUpdatedEvent event) {
        final Message updatedMessage = event.getMessage();

        if (isMessageInCurrentChat(updatedMessage)) {
            ViewUtils.runSafely(getActivity(), () -> {
                // Scrollability is read before the adapter changes. If the list fit on screen
                // before the update, it follows to the bottom; checking afterwards would see the
                // new item.
                boolean shouldScroll = !isContentScrollable();
                adapter.updateItem(updatedMessage);

                if (shouldScroll) {
                    scrollToBottom();
                }
            });
        }
    }

    @Subscribe
    public void onMessagesLoadedToJump(MessageDataManager.MessagesLoadedAndJump event) {
        if (isFirstMessageInChat(event.getMessages())) {
            ViewUtils.runSafely(getActivity(), () -> {
                adapter.updateItems(event.getMessages());
                scrollToPosition(event.getJumpIndex());
            });
            setProgressVisible(false);
        }
    }

    @Subscribe
    public void onMessagesUpdated(MessageDataManager.MessagesUpdatedEvent event) {
        setProgressVisible(false);

        final ArrayList<Message> preparedList = new ArrayList<>();

        ArrayList<Message> messages = event.getMessages();
        // Message events are not limited to this chat. Only messages whose target type and id both
        // match are kept, and an empty result does nothing.
        for (Message message : messages) {
            if (isMessageInCurrentChat(message)) {
                preparedList.add(message);
            }
        }

        if (preparedList.size() > 0) {
            ViewUtils.runSafely(getActivity(), () -> {
                // Same rule as for a single update: decide about scrolling before the items are
                // added.
                boolean shouldScroll = !isContentScrollable();
                adapter.updateItems(preparedList);

                if (shouldScroll) {
                    scrollToBottom();
                }
            });
        }
    }

    /**
     * A message belongs here only when both the recipient type and the target id match this chat.
     */
    private boolean isMessageInCurrentChat(Message message) {
        return message.getTargetType() == chat.getChatInfo() && message.getTargetId() == chat.getId();
    }

    /**
     * Only the first message decides whether the whole batch belongs to this chat. An empty batch
     * never does.
     */
    private boolean isFirstMessageInChat(ArrayList<Message> messages) {
        if (messages.size() > 0) {
            Message message = messages.get(0);
            return isMessageInCurrentChat(message);
        } else {
            return false;
        }
    }


    @Override
    @Subscribe
    public void onOpenChatByNotification(final NotiService.ChatOpenEvent event) {

        ViewUtils.runSafely(getActivity(), () -> {
            ChatFragment fragment = null;
            long chatId = event.getChatId();

            if (event.getChatType() == RecipientType.Conversation) {
                fragment = ChatFragment.newInstance(DataHolder.INSTANCE.getConversation(chatId));
            } else {
                // A channel lookup can return null, so no fragment is opened then. The unlock
                // screen still shows whenever app lock is on.
                Channel channel = DataHolder.INSTANCE.getChannel(chatId);
                if (channel != null) {
                    fragment = ChatFragment.newInstance(channel);
                }
            }

            if (fragment != null) {
                replaceFragment(fragment, false, R.id.container);
            }

            if (App.isAppLockEnabled()) {
                AppLockWatcher.showUnlockScreen(getActivity());
            }
        });
    }

    /**
     * Walks from the newest end of the sorted list toward the front and returns the first message
     * MessageDataManager accepts. Returns null when there is no adapter, the list is empty, or the
     * walk finds none.
     */
    @Nullable
    private Message findLastValidMessage() {
        Message msg = null;
        if (adapter != null) {
            SortedList<Message> items = adapter.getItems();
            if (items != null && items.size() > 0) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    msg = items.get(i);
                    if (MessageDataManager.isValidLastMessage(msg)) {
                        break;
                    }
                    msg = null;
                }
            }
        }

        return msg;
    }

    @Override
    public void onPause() {
        // typingRunnable is created lazily on the first typing event, so nothing is reset until
        // one has arrived. Clearing the map and flag lets the indicator start fresh on return.
        if (typingHandler != null && typingRunnable != null) {
            toolbarViews.typingIndicator.setVisibility(View.GONE);
            typingHandler.removeCallbacks(typingRunnable);
            typingUsers.clear();
            isTyping = false;
        }

        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PermissionUtils.isLocationResultGranted(requestCode, permissions, grantResults)) {
            ComponentUtils.openLocationPicker(getActivity());
        } else {
            PermissionUtils.handlePermissionResult(getActivity(), requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        if (chat != null) {
            // Asks for messages newer than the last valid message in the list, or newer than the
            // chat's last action when none is found. This is skipped by the app-wide flag, in
            // matched-message mode, and after opening message info.
            if (!App.skipNewMessageCheck && !hasMatchedMessage && !skipNextRefresh) {
                Message matchedMessage = findLastValidMessage();
                Date date = matchedMessage != null ? matchedMessage.getSentDate() : chat.getLastAction();
                MessageDataManager.INSTANCE.checkNewMessages(chat, date, null);
            }
        }
        skipNextRefresh = false;

        super.onResume();
    }

    @Override
    @Subscribe
    public void onSent(SendService.SendResult result) {
        Message message = result.getMessage();
        // Swaps in the sent message only when its target type and id match this chat.
        if (message.getTargetType() == chat.getChatInfo() && message.getTargetId() == chat.getId()) {
            ViewUtils.runSafely(getActivity(), () -> {
                adapter.replaceMessage(message);
            });
        }
    }


    /**
     * Bus subscriptions are live only between onStart and onStop. The register and unregister
     * calls must stay paired, because Guava's EventBus throws when unregistering an object that
     * was never registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        SendService.eventBus.register(this);
        MessageDataManager.getEventBus().register(this);
    }


    @Override
    @Subscribe
    public void onStartLoading(MessageDataManager.PlaceholderEvent event) {
        setProgressVisible(true);

    }

    @Override
    public void onStop() {
        super.onStop();
        SendService.eventBus.unregister(this);
        MessageDataManager.getEventBus().unregister(this);
    }

    @Subscribe
    public void onUserStartedTyping(TransferPayloads.GroupWithIds payload) {
        RecipientType type = payload.getGroup();
        long receiverId = payload.getFirstId();
        long senderId = payload.getSecondId();

        StashLog.debugFormat(logTag3, "SenderId %d schreibt gerade im %s %d", senderId, type.getText(), receiverId);

        if (senderId != App.getFileCache().getUserId() && receiverId == chat.getId()) {
            markUserTyping(senderId);

            // isTyping keeps a second copy of the runnable from being posted while one is already
            // looping. It is reset only by the runnable itself or by onPause.
            if (!isTyping) {
                typingHandler.post(getTypingRunnable());
                ViewUtils.expandLayout(getActivity(), toolbarViews.typingIndicator);
                isTyping = true;
            }
        }
    }

    /**
     * Every event refreshes the user's timestamp. The text is rebuilt only when a new user
     * appears; the periodic runnable handles the rest.
     */
    private void markUserTyping(Long userId) {
        if (typingUsers.containsKey(userId)) {
            typingUsers.put(userId, System.currentTimeMillis());
        } else {
            typingUsers.put(userId, System.currentTimeMillis());

            updateTypingText();
        }
    }

    /**
     * Drops users whose last typing event is more than 5000 ms old. Keys are collected first and
     * removed afterwards, because removing from a HashMap while iterating its entrySet throws
     * ConcurrentModificationException.
     */
    private void removeStaleTypingUsers() {
        List<Long> remove = new ArrayList<>();
        synchronized (typingUsers) {
            for (Map.Entry<Long, Long> entry : typingUsers.entrySet()) {
                long diffSinceLastSent = System.currentTimeMillis() - entry.getValue();
                if (diffSinceLastSent > 5000) {
                    remove.add(entry.getKey());
                }
            }

            for (Long userToRemoveKey : remove) {
                typingUsers.remove(userToRemoveKey);
            }
        }
    }

    private void updateTypingText() {
        String text = RandomStrings.buildTypingText(getActivity(), typingUsers);
        if (text != null) { // in case someone else is writing
            ViewUtils.runSafely(getActivity(), () -> toolbarViews.typingText.setText(text));
        }
    }

    /**
     * The runnable is created once and reused, so onPause can cancel it with removeCallbacks. It
     * re-posts itself every 2000 ms while anyone is typing. A user last heard at 0 s is dropped at
     * the first check after 5 s, which is by about 7 s. When the map is empty it clears isTyping
     * and collapses the indicator, so the next typing event can start it again.
     */
    private Runnable getTypingRunnable() {
        if (typingRunnable == null) {
            typingRunnable = new Runnable() {
                @Override
                public void run() {
                    StashLog.d(logTag3, "Checking users who are typing..");
                    removeStaleTypingUsers();

                    if (typingUsers.size() > 0) {
                        updateTypingText();

                        typingHandler.postDelayed(this, 2000);
                    } else {
                        isTyping = false;
                        if (toolbarViews.typingIndicator.getVisibility() == View.VISIBLE) {
                            ViewUtils.collapseLayout(getActivity(), toolbarViews.typingIndicator);
                        }

                        StashLog.d(logTag3, "Users typing handler stopped.");
                    }
                }
            };
        }

        return typingRunnable;
    }

    @Override
    protected void setupAdapter() {
        adapter = new MessageAdapter(getActivity(), new ArrayList<>(), !chat.hasMultipleUsers());
        adapter.setOnMessageActionListener(new MessageAdapter.OnMessageActionListener() {
            @Override
            public void onFileClicked(int position, int innerPosition,
                                      File file, final ImageView fileState,
                                      final LinearLayout attachment) {
                loader.finishActionMode();
                FileCacheUtils.doOpenFileAfterCheckDownload(getActivity(),
                        innerPosition,
                        file,
                        new FileCacheUtils.DownloadRowView() {
                            @Override
                            public LinearLayout getLayout() {
                                return null;
                            }

                            @Override
                            public void setLoading(boolean state) {
                                fileState.setEnabled(state);
                                attachment.setEnabled(state);
                            }

                            @Override
                            public void updateState(boolean state, final int progress) {
                                adapter.setInnerSelected(position, progress, state);
                                attachment.setEnabled(!state);
                            }

                            @Override
                            public ImageView getIcon() {
                                return null;
                            }
                        },
                        true);
            }

            @Override
            public void onLocationClicked(Message message) {
                replaceFragment(ComponentUtils.buildMessageRequest(message), true, R.id.container);
            }

            @Override
            public void onMessageClicked(View view, int position, Message message) {
                loader.finishActionMode();
            }

            @Override
            public void onMessageLongClicked(View view, int position, Message message) {
                // Only messages with a positive id get the action mode. Any active mode is closed
                // before a new one starts. Other messages show the not-sent note.
                if (message.getId() > 0) {
                    if (loader.hasActiveMessage()) loader.finishActionMode();
                    loader.showActionMode(message);
                    adapter.highlightItem(position);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.note_message_not_send), Toast.LENGTH_SHORT).show();
                }
            }
        });
        toolbarViews.messageList.setAdapter(adapter);
        ((SimpleItemAnimator) toolbarViews.messageList.getItemAnimator()).setSupportsChangeAnimations(false);
        toolbarViews.messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads older messages when the last visible position comes within 20 of the item
                // count. For example, with 100 items it fires past position 80 and asks for 60
                // messages at offset 100. isLoadingOlder blocks duplicate requests while one is in
                // flight. It must be cleared on failure too, or paging stops for good.
                if (lastVisiblePosition() > adapter.getItemCount() - 20) {
                    if (!isLoadingOlder) {
                        isLoadingOlder = true;
                        MessageDataManager.INSTANCE.loadOlderMessages(chat, adapter.getItemCount(), 60, new MessageDataManager.MessageLoadCallback() {
                            @Override
                            public void onMessagesReceived(final ArrayList<Message> messages) {
                                ViewUtils.runSafely(getActivity(), () -> adapter.addItems(messages));
                                isLoadingOlder = false;
                            }

                            @Override
                            public void onFailure() {
                                isLoadingOlder = false;
                            }
                        });
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The scroll-to-bottom button appears once the first visible position is 4 or
                // more.
                if (firstVisiblePosition() >= 4) {
                    showFab();
                } else {
                    hideFab();
                }
            }
        });
    }

    private void sendTypingEvent() {
        StashLog.d(logTag3, "emitted");
        lastTypingSentTime = System.currentTimeMillis();

        apiClient.getPushRegistrationApi().sendStartedTyping(chat.getChatInfo(), chat.getId());
    }

    @Override
    protected void setupListeners() {
        if (getContext() != null) {
            loader = new MessageActionMode(getContext(),
                    new MessageActionMode.MessageActionListener() {
                        @Override
                        public void onMessageSelected(final Message message) {
                            adapter.updateItem(message);
                        }

                        @Override
                        public void onMessageDeselected(final Message message) {
                            adapter.updateItem(message);
                        }

                        @Override
                        public void onMessageInfo(final Message message) {
                            // Set so that returning from the info screen does not trigger the
                            // new-message check in onResume.
                            skipNextRefresh = true;
                            replaceFragment(MessageInfoFragmentFactory.createInfoFragment(message), true, R.id.container);
                        }

                    });
        }
    }

    private void setSendButtonEnabled(boolean state) {
        inputViews.sendButton.setEnabled(state);
        // Full alpha is 255 when enabled. When disabled it is 0.3 × 255 = 76.5, truncated to 76.
        inputViews.sendButton.getDrawable().setAlpha((int) ((state ? 1.0 : 0.3) * 255));
    }


    /**
     * Every click ends by toggling the menu. The attach button therefore opens it, and choosing an
     * option closes it again.
     */
    View.OnClickListener uploadMenuClickListener = (View v) -> {
        if (getActivity() != null) {
            if (v == inputViews.useCamera) {
                ComponentUtils.openCamera(getActivity());
            } else if (v == inputViews.selectFile) {
                ComponentUtils.pickFile(getActivity());
            } else if (v == inputViews.useLocation) {
                ComponentUtils.openLocationPicker(getActivity());
            } else if (v == inputViews.useVideo) {

                ComponentUtils.openVideoRecorder(getActivity());
            } else if (v == inputViews.useAudio) {
                ComponentUtils.openTargetFragment(getActivity());
            }
        }

        onInputHidden();
    };

    /**
     * Toggles the upload menu: expands it when hidden and collapses it otherwise.
     */
    @Override
    protected void onInputHidden() {
        if (getActivity() != null) {
            if (inputViews.uploadMenu.getVisibility() != View.VISIBLE) {
                ViewUtils.expandLayout(getActivity(), inputViews.uploadMenu);
            } else {
                ViewUtils.collapseLayout(getActivity(), inputViews.uploadMenu);
            }
        }
    }

    /**
     * A matched-message chat runs in its own activity, so back finishes that activity instead of
     * popping.
     */
    @Override
    protected void goBack() {
        Activity activity = getActivity();

        if (activity != null) {
            if (hasMatchedMessage) {
                activity.finish();
            } else {
                activity.onBackPressed();
            }
        }
    }

    private static void openChatWithMessage(BaseActivity activity, BaseChat chat, Message msg) {
        Bundle args = new Bundle();
        args.putParcelable("matchedMessage", msg);

        // Only conversations and channels are opened; any other type does nothing.
        switch (chat.getChatInfo()) {
            case Conversation:
            case Channel:
                args.putParcelable("chat", chat);
                openChat(activity, args);
                break;
        }
    }

    private static void openChat(BaseActivity activity, Bundle args) {
        activity.startFragmentActivityWithParams(TopBarActivity.class, ChatFragment.class, args);
    }


    public static void openMessage(final BaseActivity activity, Message msg) {
        ChatManager.INSTANCE.getChat(msg.getTargetId(), msg.getTargetType(), chat -> {
            if (chat != null) {
                openChatWithMessage(activity, chat, msg);
            }
        });
    }

    private static ChatFragment newInstanceWithArgs(Bundle args) {
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static ChatFragment newInstance(BaseChat chat) {
        Bundle args = new Bundle();
        args.putParcelable("chat", chat);

        return newInstanceWithArgs(args);
    }

    /**
     * Wraps the chat arguments under "params", next to the fragment class under "targetFragment".
     */
    public static Bundle createArguments(BaseChat chat) {
        Bundle args = new Bundle();
        args.putParcelable("chat", chat);

        Bundle argsWithParams = new Bundle();
        argsWithParams.putSerializable("targetFragment", ChatFragment.class);
        argsWithParams.putBundle("params", args);

        return argsWithParams;
    }
}
