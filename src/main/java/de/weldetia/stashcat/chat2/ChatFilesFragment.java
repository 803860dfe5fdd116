/*
 * Shows the files and folders stored for one chat, either a channel or a conversation, as a folder
 * list that can be browsed. loadFiles first fills the adapter from the local FileStorage cache,
 * then fetches the same folder from the server on a pool thread, splits the result into created,
 * modified and deleted files, and applies those to both the adapter and the cache. The adapter's
 * current folder is the shared state that decides which server results, bus events and back
 * presses apply. Bus subscriptions are paired: SendService and MessageDataManager between onStart
 * and onStop, FileDataManager and TransferNotifier between onResume and onPause. The floating
 * button opens a chooser to create a folder, upload a file or take a photo.
 */
package de.weldetia.stashcat.chat2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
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

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.fileactions.FileActions;
import de.weldetia.stashcat.adapters.chats.FileListAdapter;
import de.weldetia.stashcat.ui.listitems.FileViewHolder;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.cloud.details.FileDetailsPanel;
import de.weldetia.stashcat.customs.UnreadBadgeManager;
import de.weldetia.stashcat.customs.gifview.EditTextFileSupport;
import de.weldetia.stashcat.database.FileStorage;
import de.weldetia.stashcat.dialogs.ChooserDialog;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.globals.TransferNotifier;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.model.FileListItem;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.weldetia.stashcat.other.NotiService;
import de.weldetia.stashcat.other.SendService;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.KeyboardUtils;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.Location;
import de.weldetia.stashcat_api.d.files.FolderTypeParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chat screen specialised for file lists; chat, adapter, inputViews, toolbarViews, progressBar,
 * layoutManager and hasMatchedMessage are inherited from the base class and assigned or read here.
 */
@SuppressLint("UseSparseArrays")
public class ChatFilesFragment extends BaseChatFragment<FileListItem, FileViewHolder, FileListAdapter> {

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////===== Fields =====//////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    private FileDetailsPanel fileDetailsPanel;
    /**
     * Log tag for this fragment; it takes the simple name of ChatFragment, so these entries appear
     * under that name in the log.
     */
    private String logTag2 = ChatFragment.class.getSimpleName();


    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////===== Methods =====///////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////==== Creation Methods ====/////////////////////////////////////
    private static ChatFilesFragment create(Bundle bundle) {
        // Private factory so every instance gets its arguments bundle before the fragment manager
        // sees it.
        ChatFilesFragment fragment = new ChatFilesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a new fragment with the chat stored under the "chat" argument key; it does not touch
     * any existing instance.
     */
    public static ChatFilesFragment refreshChat(BaseChat chat) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("chat", chat);
        return ChatFilesFragment.create(bundle);
    }

    ////////////////////////////=== Lifecycle-Callbacks ===////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening the soft keyboard scrolls the list to the bottom; closing it does nothing.
        KeyboardUtils.setKeyboardListener(getActivity(), isOpen -> {
            if (isOpen) {
                StashLog.c(logTag2, "keyboardVisible --> scrollToBottom()");
                scrollToBottom();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds a Messages entry whose item id is MenuAction.Messages' value, in group 0 at order
        // 0; its selection is not handled in this class.
        menu.add(0, MenuAction.Messages.getValue(), 0, getResources().getString(R.string.messages));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is discarded and the files layout is returned instead;
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_chat_files, container, false);
    }

    @Subscribe
    @Override
    public void onSent(SendService.SendResult result) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receives send results and message-loading events only while started; onStop unregisters
        // both so a stopped fragment gets no deliveries.
        SendService.eventBus.register(this);
        MessageDataManager.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SendService.eventBus.unregister(this);
        MessageDataManager.getEventBus().unregister(this);
    }

    ////////////////////////////////==== EventBus-Callbacks ====///////////////////////////////////
    ////////////////////////////////////=== MessageAPI ===////////////////////////////////////////
    @Subscribe
    @Override
    public void onStartLoading(MessageDataManager.PlaceholderEvent placeholderEvent) {
        // A loading placeholder from the message layer shows the progress bar, and the matching
        // end marker hides it.
        setProgressVisible(true);
    }

    @Subscribe
    @Override
    public void onFinishLoading(MessageDataManager.EventMarker marker) {
        setProgressVisible(false);
    }

    ////////////////////////////////////=== ChatAPI ===////////////////////////////////////////
    @Subscribe
    @Override
    public void onChatsUpdated(ChatManager.ChatsUpdatedEvent chatsUpdatedEvent) {
        // Only the first chat in the batch whose id equals this chat's id is applied; the rest of
        // the batch is skipped.
        for (BaseChat updatedChat : chatsUpdatedEvent.getChats()) {
            if (updatedChat.getId() == chat.getId()) {
                updateChat(updatedChat);
                break;
            }
        }
    }

    @Subscribe
    @Override
    public void onChatUpdated(ChatManager.ChatUpdatedEvent chatUpdatedEvent) {
        // Single-chat variant of onChatsUpdated; updates for other chats are ignored.
        BaseChat updatedChat = chatUpdatedEvent.getChat();
        if (updatedChat.getId() == chat.getId()) {
            updateChat(updatedChat);
        }
    }

    private void updateChat(BaseChat chat) {
        // The field is replaced before the UI task runs, so the lambda reads the new chat;
        // channels then get a member count, conversations a refreshed header, and other types only
        // the title.
        this.chat = chat;
        ViewUtils.runSafely(getActivity(), () -> {
            applyChatTitle((BaseChat) this.chat);
            switch (this.chat.getChatInfo()) {
                case Channel:
                    showMemberCount();
                    break;
                case Conversation:
                    updateHeader();
                    break;
                default:
                    break;
            }
        });
    }

    private void showMemberCount() {
        // An empty id list leaves the subtitle as it was. With three ids the plural resource is
        // picked for quantity 3 and formatted with 3.
        List<?> members = chat.getUserIds();
        if (members.size() > 0) {
            ViewUtils.runSafely(getActivity(), () -> {
                // The activity is checked again because the task may run after the fragment has
                // been detached.
                if (getActivity() != null) {
                    toolbarViews.subtitleView.setVisibility(View.VISIBLE);
                    toolbarViews.subtitleView.setText(getResources()
                            .getQuantityString(R.plurals.count_members, members.size(), members.size()));
                }
            });
        }
    }

    //////////////////////////==== NotiService ====///////////////////////
    @Subscribe
    @Override
    public void onOpenChatByNotification(NotiService.ChatOpenEvent openEvent) {
        // A notification tap replaces this fragment in R.id.container with a ChatFragment for the
        // target chat. A channel id that DataHolder cannot resolve leaves the screen unchanged,
        // while the lock screen is still shown whenever App requires it.
        ViewUtils.runSafely(getActivity(), () -> {
            long chatId = openEvent.getChatId();
            ChatFragment chatFragment = null;
            if (openEvent.getChatType() == RecipientType.Conversation) {
                chatFragment = ChatFragment.newInstance(DataHolder.INSTANCE.getConversation(chatId));
            } else {
                Channel channel = DataHolder.INSTANCE.getChannel(chatId);
                if (channel != null) {
                    chatFragment = ChatFragment.newInstance(channel);
                }
            }
            if (chatFragment != null) {
                replaceFragment(chatFragment, false, R.id.container);
            }
            if (App.isLockRequired()) {
                AppLockWatcher.showUnlockScreen(getActivity());
            }
        });
    }

    @Subscribe
    @Override
    public void handleBadgeOnHomeUp(UnreadBadgeManager.UnreadCounts unreadCounts) {
        // The badge shows the unread total for the same kind of chat as this one: channel counts
        // for a channel, conversation counts otherwise.
        int messageCount = 0;
        StashLog.d(logTag2, "home event");

        if (this.chat.getChatInfo() == RecipientType.Channel) {
            messageCount = unreadCounts.getChannelCount();
        } else {
            messageCount = unreadCounts.getConversationCount();
        }

        // While hasMatchedMessage is set, the badge is left untouched.
        if (!hasMatchedMessage) {
            final int finalMessageCount = messageCount;
            ViewUtils.runSafely(getActivity(), () -> {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {

                        // Both views are looked up in the action bar's custom view, so that view
                        // must contain badgeContainer and badge. For a count of 0 the text becomes
                        // "0" but the container is hidden; for 5 it shows "5".
                        RelativeLayout badgeContainer = actionBar.getCustomView().findViewById(R.id.badgeContainer);
                        TextView badgeView = actionBar.getCustomView().findViewById(R.id.badge);

                        String badgeText = String.valueOf(finalMessageCount);
                        if (finalMessageCount > 0) {
                            badgeContainer.setVisibility(View.VISIBLE);
                            badgeView.setText(badgeText);
                        } else {
                            badgeContainer.setVisibility(View.GONE);
                            badgeView.setText(badgeText);
                        }
                    }
                }
            });
        }
    }


    ///////////////////////////////////==== Listeners ====///////////////////////////////////////
    View.OnClickListener attachMenuClickListener = view -> {
        // Shared by the attach button and the upload-menu entries. Each click ends with
        // onInputHidden, which toggles the upload menu, so tapping the attach button matches no
        // entry and only opens or closes the menu, while tapping an entry launches it and closes
        // the menu again.
        if (getActivity() == null) {
            onInputHidden();
            return;
        }

        if (view == inputViews.useCamera) {
            ComponentUtils.openCamera(getActivity());
        } else if (view == inputViews.selectFile) {
            ComponentUtils.pickFile(getActivity());
        } else if (view == inputViews.useLocation) {
            ComponentUtils.openLocationPicker(getActivity());
        } else if (view == inputViews.useVideo) {
            ComponentUtils.openVideoRecorder(getActivity());
        } else if (view == inputViews.useAudio) {
            // The audio entry calls ComponentUtils.openTargetFragment.
            ComponentUtils.openTargetFragment(getActivity());
        }
        onInputHidden();
    };

    //////////////////////////////////===== Overrides =====///////////////////////////////////////

    ////////////////////////////////=== Empty View ===//////////////////////////////////////////

    @Override
    protected void onDataLoaded() {
        // Once the base class reports data loaded, the root folder, id 0, is fetched.
        loadFiles(0);
    }

    @Override
    public boolean shouldShowTitle() {
        return true;
    }

    ////////////////////////////////////=== Layout ===//////////////////////////////////////////
    @Override
    protected boolean isReadyToSetup() {
        // Setup waits until a chat is present, because the adapter's root folder and every load
        // use its type and id.
        return this.chat != null;
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity activity) {
        super.setupToolbar(activity);
    }

    @Override
    protected void setupAdapter() {
        // Folder navigation reloads the list for the chosen folder id. The row view given to the
        // file opener has no-op callbacks and null views, so no loading state is drawn on the row
        // from there; list progress comes from transactionProgress.
        adapter = new FileListAdapter(new FileListAdapter.Listener() {
            @Override
            public void onFolderChanged(FileListItem folder) {
                loadFiles(folder.getId());
            }

            @Override
            public void onFileOpened(File file, int position) {
                FileCacheUtils.doOpenFileAfterCheckDownload(getActivity(), position, file,
                        new FileCacheUtils.DownloadRowView() {
                            @Override
                            public void updateState(boolean isLoading, int position) {
                            }

                            @Override
                            public void setLoading(boolean isLoading) {
                            }

                            @Override
                            public LinearLayout getLayout() {
                                return null;
                            }

                            @Override
                            public ImageView getIcon() {
                                return null;
                            }
                        }, true);
            }

            @Override
            public void onItemClicked(FileListItem object, int position) {
                // Pinned items do not open the details panel.
                if (!object.isPinned()) {
                    fileDetailsPanel.showFile(position, object);
                }
            }

            @Override
            public void onItemLongClicked(FileListItem item, int position) {

            }
        });

        // A root folder with id 0, named by item_root and typed and owned like this chat, becomes
        // the current folder before any load, so getCurrentFolderId has a value for the first
        // fetch and for bus events.
        File root = new File();
        root.setId(0L);
        root.setName(getString(R.string.item_root));
        root.setFolder(true);
        root.setType(ContextType.findByMessageType(chat.getChatInfo()));
        root.setTypeId(chat.getId());
        FileListItem rootFile = adapter.wrapFile(root);
        adapter.setCurrentFolder(rootFile);

        // The list and its divider are attached only after the adapter has its root folder.
        toolbarViews.messageList.setAdapter(adapter);
        toolbarViews.messageList.addItemDecoration(new DividerItemDecoration(getActivity(), true));
        ((SimpleItemAnimator) toolbarViews.messageList.getItemAnimator()).setSupportsChangeAnimations(false);
        toolbarViews.messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The FAB is hidden only when there are more than four items, the second check
                // holds, and the last completely visible item is the last one. Every other case
                // shows it.
                int size = adapter.getItemCount();
                if (size > 4 && layoutManager.findFirstCompletelyVisibleItemPosition() > 1) {
                    // Example: with 10 items, the first fully visible at 3 and the last fully
                    // visible at 9, the button hides; scrolling back so that item 0 is fully
                    // visible shows it again.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItems().size() - 1) {
                        hideFab();
                    } else {
                        showFab();
                    }
                } else {
                    showFab();
                }
            }
        });
    }

    @Override
    protected void setupViews(@NonNull View rootView, @NonNull Context context) {
        // The text input area is hidden because this screen only lists files; the views found here
        // are shared with the base class through inputViews and toolbarViews.
        inputViews.inputArea = (LinearLayout) findView(R.id.input_area);
        if (inputViews.inputArea != null) {
            inputViews.inputArea.setVisibility(View.GONE);
        }
        inputViews.uploadMenu = (FrameLayout) findView(R.id.upload_menu);
        if (inputViews.uploadMenu != null) {
            inputViews.useCamera = (LinearLayout) findView(R.id.ll_use_camera);
            inputViews.useCamera.setOnClickListener(attachMenuClickListener);

            inputViews.selectFile = (LinearLayout) findView(R.id.ll_select_file);
            inputViews.selectFile.setOnClickListener(attachMenuClickListener);

            // The location entry is hidden and gets no click listener.
            inputViews.useLocation = (LinearLayout) findView(R.id.ll_use_location);
            inputViews.useLocation.setVisibility(View.GONE);

            inputViews.useVideo = (LinearLayout) findView(R.id.ll_use_video);
            inputViews.useVideo.setOnClickListener(attachMenuClickListener);

            inputViews.useAudio = (LinearLayout) findView(R.id.ll_use_audio);
            inputViews.useAudio.setOnClickListener(attachMenuClickListener);

            inputViews.inputArea = (LinearLayout) findView(R.id.input_area);
        }
        // progressBar and layoutManager feed setProgressVisible and the scroll listener. The
        // list's layout manager must be a LinearLayoutManager or the cast fails.
        progressBar = (ProgressBar) findView(R.id.progressBar);

        toolbarViews.messageList = (RecyclerView) findView(R.id.messages);
        layoutManager = (LinearLayoutManager) toolbarViews.messageList.getLayoutManager();

        inputViews.attachButton = (ImageButton) findView(R.id.ib_attach);
        inputViews.attachButton.setOnClickListener(attachMenuClickListener);
        inputViews.messageInput = (EditTextFileSupport) findView(R.id.message_input);

        toolbarViews.typingIndicator = (FrameLayout) findView(R.id.fl_is_typing);

        toolbarViews.typingText = (TextView) findView(R.id.tv_typing);

        // On this screen the scroll-to-bottom button opens a chooser instead of scrolling.
        toolbarViews.scrollBottomButton = (FloatingActionButton) findView(R.id.fb_scroll_bottom);
        toolbarViews.scrollBottomButton.setOnClickListener(v -> {
            // The item order must match the switch below: 0 new folder, 1 upload a file, 2 camera.
            String[] chooserItems = {getString(R.string.bn_new_folder), getString(R.string.bn_upload_file), getString(R.string.bnCamera)};
            ChooserDialog chooserDialog = ChooserDialog.newInstance(null, chooserItems);

            chooserDialog.setListener((chooserDialog1, which) -> {
                switch (which) {
                    case 0:
                        // The delete callbacks are left empty; only the create-folder dialog is
                        // used, targeting the current folder with this chat's context type and id.
                        FileActions fileActions = new FileActions(getActivity(),
                                new FileActions.FileActionListener() {
                                    @Override
                                    public void onDeletePrepared() {
                                    }

                                    @Override
                                    public void onItemDeleted(int position, FileListItem fileListItem) {
                                    }
                                });
                        fileActions.openCreateFolderDialog(adapter.getCurrentFolderId(), ContextType.findByMessageType(chat.getChatInfo()), chat.getId());
                        break;
                    case 1:
                        ComponentUtils.pickFile(getActivity());
                        break;
                    case 2:
                        ComponentUtils.openCamera(getActivity());
                        break;
                }
            });
            // The dialog is shown only while a fragment manager is available.
            if (getFragmentManager() != null)
                chooserDialog.show(getFragmentManager(), "Chooser");
        });
    }

    @Override
    protected void applyChatTitle(BaseChat chat) {
        super.applyChatTitle(chat);
    }

    @Override
    protected void setupChannelHeader(Channel cc) {
        super.setupChannelHeader(cc);
    }

    @Override
    protected void setupConversationHeader(Conversation cc) {
        super.setupConversationHeader(cc);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // The details panel is built during state restore, which has to run before any row click
        // reaches onItemClicked. Opening a file from the panel refreshes that file's row in the
        // adapter.
        fileDetailsPanel = new FileDetailsPanel(getActivity(), new FileDetailsPanel.DetailsListener() {
            @Override
            public void onDismiss() {

            }

            @Override
            public void onMove(FileListItem file) {
            }

            @Override
            public void onOpen(File file) {
                adapter.updateFile(file);
            }

            @Override
            public void onToggle(boolean opened, int position) {

            }
        });
    }

    @Override
    public boolean canNavigateBack() {
        // Inside a subfolder, back moves to the previous folder through reselectLast and is
        // consumed; only at the root is the decision left to the base class.
        boolean canClose = true;
        if (!adapter.isRoot()) {
            adapter.reselectLast();
            canClose = false;
        } else
            canClose = super.canNavigateBack();
        return canClose;
    }

    @Override
    protected void onInputHidden() {
        // Despite its name this toggles the upload menu: a menu that is not visible slides up, a
        // visible one slides down.
        if (getActivity() == null) return;
        if (inputViews.uploadMenu.getVisibility() != View.VISIBLE) {
            ViewUtils.slideUp(getActivity(), inputViews.uploadMenu);
        } else {
            ViewUtils.slideDown(getActivity(), inputViews.uploadMenu);
        }
    }

    @Override
    public void showFab() {
        // Only a GONE button is made visible, and hideFab only hides a VISIBLE one, so an
        // INVISIBLE button is left as it is by both.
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

    ////////////////////////////////////==== Resume ====////////////////////////////////////////
    protected void loadFiles(long folderId) {
        // Loads in two phases. The cache read runs synchronously on the calling thread, then the
        // server request runs on AsyncTask's shared pool.
        setProgressVisible(true);
        FileStorage fileStorage = new FileStorage(getContext());
        // Cache rows are keyed by chat type, chat id and folder id.
        List<File> storageFiles = fileStorage.getFiles(chat.getChatInfo(), chat.getId(), folderId);
        // replaceData drops the previous folder's rows so the list shows only the requested
        // folder.
        adapter.replaceData(adapter.upsertAll(storageFiles));

        //if we have storage data, load it first and DON'T show the progressBar
        if (storageFiles.size() > 0) {
            setProgressVisible(false);
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final FolderTypeParams params = new FolderTypeParams(folderId, ContextType.findByMessageType(chat.getChatInfo()), chat.getId(), false);
            apiClient.getFileApi().getFolder(params, (files) -> {
                StashLog.d(logTag2, "online - got list of %d files", files.size());
                // The server result is applied only while the adapter still shows the folder it
                // belongs to, judged by the first file's parent id, or by the requested folder id
                // when the server list is empty. An empty list removes all cached files.
                if ((files.isEmpty() && adapter.getCurrentFolderId() == folderId)
                        || (files.size() > 0 && adapter.getCurrentFolderId() == files.get(0).getParentId())) {
                    // Diff example: cache {A,B,C}, server {B',C,D}, where B' matches B by equals
                    // but differsFrom reports a change. retainAll keeps the server's B' and C, the
                    // loop puts B' into modifiedFiles, files becomes {D} as created, and oldFiles
                    // becomes {A} as deleted. The split relies on File.equals matching the same
                    // file across versions while differsFrom compares contents.
                    Set<File> oldFiles = new HashSet<>(storageFiles);
                    Set<File> updatedFiles = new HashSet<>(files);
                    List<File> modifiedFiles = new ArrayList<>();

                    //updatedFiles: all files that were already stored are caught here
                    updatedFiles.retainAll(oldFiles);

                    //get all stored files whose data changed
                    for (File file : updatedFiles) {
                        int idx = storageFiles.indexOf(file);
                        if (idx != -1) {
                            if (file.differsFrom(storageFiles.get(idx)))
                                modifiedFiles.add(file);
                        }
                    }
                    //remove all already stored files from the files list to get only created files
                    files.removeAll(updatedFiles);
                    //remove all still existing files from oldFiles to get deleted
                    oldFiles.removeAll(updatedFiles);
                    // When nothing was created, changed or deleted, neither the adapter nor the
                    // cache is touched.
                    if (files.size() > 0 || modifiedFiles.size() > 0 || oldFiles.size() > 0) {
                        ViewUtils.runSafely(getActivity(), () -> {
                            adapter.applyChanges(adapter.upsertAll(files), adapter.upsertAll(modifiedFiles),
                                    adapter.upsertAll(oldFiles));
                        });
                        // The adapter change is posted to the UI, while the cache write runs
                        // directly in the callback.
                        fileStorage.saveFiles(files, modifiedFiles, oldFiles);
                    }
                }
                // The progress bar is hidden even when the result was dropped for belonging to
                // another folder.
                setProgressVisible(false);
            }, error -> {
                // On failure the error goes to the shared API error handler and loading ends; the
                // cached rows stay.
                ComponentUtils.handleApiError(error);
                setProgressVisible(false);
            });
        });
    }

    //////////////////////////////////////== OnPause ==///////////////////////////////////////////
    @Override
    public void onPause() {
        super.onPause();
        // File and transfer events are received only while resumed; onResume registers both buses
        // again.
        FileDataManager.getEventBus().unregister(this);
        TransferNotifier.getEventBus().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted location result opens the picker; every other result goes to the generic
        // permission handler.
        if (PermissionUtils.isLocationResultGranted(requestCode, permissions, grantResults)) {
            ComponentUtils.openLocationPicker(getActivity());
        } else {
            PermissionUtils.handlePermissionResult(getActivity(), requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the folder currently shown, so a subfolder stays open after
        // returning to the screen.
        loadFiles(adapter.getCurrentFolderId());
        FileDataManager.getEventBus().register(this);
        TransferNotifier.getEventBus().register(this);
    }

    boolean shouldUpdateItem(FileListItem item, TransferNotifier.TransferProgress progress) {
        // A row is updated when it has no transfer yet, when the percentage has grown, or when the
        // completion flag changed. Example: a row at 40% not complete with an event at 30% not
        // complete is skipped; an event at 40% complete is applied.
        return item.getAction() == null ||
                progress.getPercent() > item.getAction().getPercent() ||
                progress.isComplete() != item.getAction().isComplete();
    }

    @Subscribe
    public void transactionProgress(final TransferNotifier.TransferEvent event) {
        // Only download progress for File targets is handled. The row is found by wrapping the
        // file and comparing with the adapter's items, so FileListItem equality decides the match.
        if (event.getProgress().getType() == TransferNotifier.TransferType.DOWNLOAD &&
                event.getTarget() instanceof File && adapter != null) {
            final int position = adapter.getItems().indexOf(adapter.wrapFile((File) event.getTarget()));
            if (position != -1) {
                final TransferNotifier.TransferProgress progress = event.getProgress();
                final FileListItem item = adapter.getItemAt(position);
                if (item != null && shouldUpdateItem(item, progress)) {
                    final FileListItem finalItem = item;
                    // The check and lookup are repeated on the UI thread because the list can
                    // change between the event and the posted task. A finished transfer clears the
                    // row's action to null.
                    ViewUtils.runSafely(getActivity(), () -> {
                        if (shouldUpdateItem(finalItem, progress)) {
                            int currentPosition = adapter.getItems().indexOf(finalItem);
                            if (currentPosition != -1) {
                                adapter.getItemAt(currentPosition).setAction(progress.isComplete() ? null : progress);
                                adapter.notifyItemChanged(currentPosition);
                            }
                        }
                    });
                }
            }
        }
    }

    @Subscribe
    public void fileInsertedEvent(FileDataManager.FileInsertedEvent event) {
        // Events for another chat, another context type or a folder other than the current one are
        // ignored; a matching insert is added to the list and saved to the cache.
        if (event.getType() == ContextType.findByMessageType(chat.getChatInfo())
                && event.getOwnerId() == chat.getId()) {
            File file = event.getFile();
            if (file.getParentId() == adapter.getCurrentFolderId()) {
                ViewUtils.runSafely(getActivity(), () -> {
                    adapter.addFile(file);
                });
                FileStorage fileStorage = new FileStorage(getContext());
                fileStorage.saveFile(file);
            }
        }
    }

    @Subscribe
    public void fileRemovedEvent(FileDataManager.FileRemovedEvent event) {
        // A matching removal takes the file off the list, and the cache entry is then written
        // through replaceFile.
        if (event.getType() == ContextType.findByMessageType(chat.getChatInfo())
                && event.getOwnerId() == chat.getId()) {
            File file = event.getFile();
            if (file.getParentId() == adapter.getCurrentFolderId()) {
                ViewUtils.runSafely(getActivity(), () -> adapter.removeFile(file));
                FileStorage fileStorage = new FileStorage(getContext());
                fileStorage.replaceFile(file);
            }
        }
    }

    @Subscribe
    public void fileUpdatedEvent(FileDataManager.FileUpdatedEvent event) {
        // A matching update refreshes the row and overwrites the cached entry.
        if (event.getType() == ContextType.findByMessageType(chat.getChatInfo())
                && event.getOwnerId() == chat.getId()) {
            File file = event.getFile();
            if (file.getParentId() == adapter.getCurrentFolderId()) {
                ViewUtils.runSafely(getActivity(), () -> adapter.updateFile(file));
                FileStorage fileStorage = new FileStorage(getContext());
                fileStorage.replaceFile(file);
            }
        }
    }

    @Subscribe
    public void folderUpdatedEvent(FileDataManager.FolderFilesUpdatedEvent event) {
        // A bulk change to the shown folder of this chat reloads that folder from cache and
        // server.
        if (event.getOwnerId() == chat.getId()
                && event.getType() == ContextType.findByMessageType(chat.getChatInfo())
                && event.getFolderId() == adapter.getCurrentFolderId()) {
            loadFiles(adapter.getCurrentFolderId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is set before the result is processed. The current folder id is passed so
        // uploads land in the open folder, and a selected file is added to the list right away.
        App.returningFromActivity = true;
        ComponentUtils.handleActivityResult(getActivity(), requestCode, resultCode, data,
                adapter.getCurrentFolderId(), new ComponentUtils.ComponentCallback() {
                    @Override
                    public void onFileSelected(File file, String oldName) {
                        adapter.addFile(file);
                    }

                    @Override
                    public void onApiError(ContentInfo error) {
                    }

                    @Override
                    public void onLocationSelected(Location location, String oldName) {
                    }
                }, ContextType.findByMessageType(chat.getChatInfo())
                , chat.getId());

    }
}
