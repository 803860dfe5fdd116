/*
 * Shows the information screen for one chat, which is either a channel or a conversation: its
 * name, logo, mute state and member list, plus actions such as rename, search, shared content,
 * location map, leave, delete, password and member management. initArguments reads the chat id and
 * type and takes the cached chat from ChatManager. setupViews builds the member adapter, wires the
 * click handlers and renders through showChat, which stores the chat, asks the server for data
 * when the chat is missing or has no members, and fills the views and the admin state. Between
 * onStart and onStop the fragment is registered on the UserManager and ChatManager event buses,
 * and each matching update is rendered again through refreshChatView. Member actions in the popup
 * menu send API requests and pass the returned channel to showChat.
 */
package de.weldetia.stashcat.chat2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.MultiTransformation;
import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.BaseActivity;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.UserAdapter;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.customs.RoundedImageView;
import de.weldetia.stashcat.dialogs.DeleteChannelDialog;
import de.weldetia.stashcat.dialogs.LeaveChannelDialog;
import de.weldetia.stashcat.dialogs.MuteDurationDialog;
import de.weldetia.stashcat.fragments.ContactFragment;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.fragments.location.MapFragmentFactory;
import de.weldetia.stashcat.fileviewer.GalleryFragment;
import de.weldetia.stashcat.search.SearchFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.other.ChatCreator;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.channel.ChannelPasswordRequest;
import de.weldetia.stashcat_api.request.channel.ChannelRenameRequest;
import de.weldetia.stashcat_api.request.channel.ChannelUserRequest;
import de.weldetia.stashcat_api.request.conversation.ConversationNameRequest;
import de.weldetia.stashcat_api.request.conversation.MessageListRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * setupViews reads chatId, chatType and chat, so the values set by initArguments must be in place
 * before it runs.
 */
public class ChatMemberListFragment extends BaseContentFragment {
    /**
     * Used only as the tag when addMembers logs a failure.
     */
    private String logTag = getClass().getSimpleName();

    /**
     * Created in setupViews. showChat writes the managers, users and listener into it whenever at
     * least one member id resolves to a user, so it must exist by then.
     */
    private UserAdapter memberAdapter;
    /**
     * Manager ids of the channel, replaced by showChat from Channel.getManagerIds(). The popup
     * menu uses it to choose between promote and demote, and the adapter uses it to mark managers.
     * It stays empty for conversations.
     */
    private ArrayList<Long> adminIds = new ArrayList<>();
    /**
     * Set to true in showChat when the own user id is among the channel managers. It gates the
     * revoke, promote and demote menu entries and is checked again when one of them is clicked.
     */
    private boolean isAdmin;
    /**
     * Hidden at the end of showChat, when a member action returns no channel, and when the mute
     * refresh finishes.
     */
    private ProgressBar progressBar6;
    /**
     * Together with chatType it identifies the chat for ChatManager lookups and for every API
     * request made here.
     */
    private long chatId;
    private RecipientType chatType;
    /**
     * Current snapshot of the chat. It can be null when ChatManager had nothing cached, until a
     * later showChat call gets a real chat. showChat and the mute dialog callback replace it.
     */
    BaseChat chat = null;

    /**
     * Set once showChat has finished a render. onResume asks ChatManager for fresh data only after
     * that.
     */
    private boolean isLoaded = false;

    /**
     * Keeps openSharedMessages from starting a second request while one is pending. It is cleared
     * on success, on error and when the permission check fails.
     */
    private boolean isLoadingMessages = false;

    /**
     * Shared by every row of the member list and set on the adapter again on each showChat.
     */
    UserAdapter.UserActionListener memberClickListener = new UserAdapter.UserActionListener() {

        @Override
        public void onUserLongClick(User user, View view) {
            // A long press opens the same menu as a tap.
            onUserClick(user, view);
        }

        @Override
        public void onUserClick(User user, View view) {
            // The own user's row opens no menu.
            if (App.getFileCache().getUserId() != user.getId()) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                // Item ids 1 to 4 are the cases handled in the switch below. Ids 3 and 4 are added
                // only for admins viewing a channel.
                popupMenu.getMenu().add(0, 1, 0, getResources().getString(R.string.contact));
                popupMenu.getMenu().add(0, 2, 0, getResources().getString(R.string.send_message));
                if (isAdmin && chatType == RecipientType.Channel) {
                    popupMenu.getMenu().add(0, 3, 0, getResources().getString(R.string.revoke_member));

                    // The label of item 4 reflects adminIds at the time the menu is built. The
                    // click handler reads adminIds again, so it acts on the state at click time.
                    if (adminIds.contains(user.getId())) {
                        popupMenu.getMenu().add(0, 4, 0, getResources().getString(R.string.demote_member));
                    } else {
                        popupMenu.getMenu().add(0, 4, 0, getResources().getString(R.string.promote_member));
                    }
                }
                popupMenu.show();

                // The listener always returns false, whichever item was chosen.
                popupMenu.setOnMenuItemClickListener(
                        item -> {
                            switch (item.getItemId()) {
                                case 1:
                                    openUserProfile(user);
                                    break;
                                case 2:
                                    // The send-message entry passes the single user id to
                                    // addMembers. That method creates a conversation through
                                    // ChatCreator and opens it in place of this screen.
                                    long[] ids = new long[]{user.getId()};
                                    addMembers(ids);
                                    break;
                                case 3:
                                    // Admin status is checked again at click time, because the
                                    // menu may have been built earlier.
                                    if (isAdmin) {
                                        showRevokeMemberDialog(user.getId());
                                    }
                                    break;
                                case 4:
                                    if (isAdmin) {
                                        if (adminIds.contains(user.getId())) {
                                            showDemoteMemberDialog(user.getId());
                                        } else {
                                            showPromoteMemberDialog(user.getId());
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                );
            }
        }
    };


    //////////////////////////////////////////
    //
    //  Dialogs
    //
    //////////////////////////////////////////

    private void showRevokeMemberDialog(long userID) {
        // The negative button confirms and sends removeMember. The neutral button only cancels.
        // The request counts as successful when the returned channel no longer lists the user.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.title_revoke_member));
        alertDialog.setMessage(getResources().getString(R.string.intro_revoke_member));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.bn_do_revoke_member), (dialog, which) -> {
            ChannelUserRequest request = new ChannelUserRequest(chatId, userID);
            // onLoaded renders the returned channel only on success, shows a toast either way, and
            // then asks ChatManager to update the channel whatever the result.
            ApiRequests.removeMember(request, new ChannelCallbacks.ChannelUpdateListener() {
                @Override
                public void onLoaded(final Channel channel) {
                    ViewUtils.runSafely(getActivity(), () -> {
                        String message;
                        if (channel != null && !channel.getUserIds().contains(userID)) {
                            message = getResources().getString(R.string.info_revoke_member_success);
                            showChat(channel);
                        } else {
                            message = getResources().getString(R.string.info_revoke_member_failure);
                        }
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    });
                    // This call sits outside the runSafely block, so it does not depend on the UI
                    // work above.
                    ChatManager.INSTANCE.updateChannel(chatId);
                }

                @Override
                public void onEmpty() {
                    // When the server returns no channel, the progress bar is hidden and the
                    // failure toast is shown.
                    ViewUtils.runSafely(getActivity(), () -> {
                        progressBar6.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getResources().getString(R.string.info_revoke_member_failure), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.bn_not_revoke_member), (dialog, which) -> {
            // The dialog closes itself.
        });

        alertDialog.show();
    }

    /**
     * Changes the logo only for conversations. With exactly one resolvable member, that user's
     * picture fills the logo, and a blurred (radius 25), center-cropped copy fills the name
     * background. With two or more members the forum icon is used. Channels keep the hash icon
     * that setupViews sets.
     */
    private void loadChatLogo(ImageView logo, ArrayList<User> userList) {
        if (chatType == RecipientType.Conversation) {
            if (userList.size() == 1) {
                User user = userList.get(0);
                ImageLoader.loadUserImage(new ImageRequest.ImageRequestBuilder(logo, getContext())
                        .placeholder(R.drawable.ic_person_48dp)
                        .build(), user, false);

                ImageView name_background = (ImageView) findView(R.id.ivNameBackground);
                ImageLoader.loadUserImage(new ImageRequest.ImageRequestBuilder(name_background, getContext())
                        .transform(new MultiTransformation(new jp.wasabeef.glide.transformations.BlurTransformation(25),
                                new com.bumptech.glide.load.resource.bitmap.CenterCrop()))
                        .build(), user, false);
            } else {
                logo.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_forum_small, null));
            }
        }
    }

    /**
     * Opens TopBarActivity with the arguments built by ContactFragment.newInstance for the chosen
     * user.
     */
    private void openUserProfile(User user) {
        Intent openProfileContact = new Intent(getActivity(), TopBarActivity.class);
        openProfileContact.putExtras(ContactFragment.newInstance(user));
        startActivity(openProfileContact);
    }

    /**
     * Same dialog flow as revoke. Success here means the returned channel's manager ids now
     * contain the user.
     */
    private void showPromoteMemberDialog(long userID) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.title_promote_member));
        alertDialog.setMessage(getResources().getString(R.string.intro_promote_member));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.bn_do_promote_member), (dialog, which) -> {
            ChannelUserRequest request = new ChannelUserRequest(chatId, userID);
            ApiRequests.addManager(request, new ChannelCallbacks.ChannelOpenListener() {
                @Override
                public void onLoaded(final Channel channel) {
                    ViewUtils.runSafely(getActivity(), () -> {
                        String message;
                        // Both the promote and the demote handler call showChat with the returned
                        // channel, so adminIds and the menu labels follow the server's answer.
                        if (channel != null && channel.getManagerIds().contains(userID)) {
                            message = getResources().getString(R.string.info_promote_member_success);
                            showChat(channel);
                        } else {
                            message = getResources().getString(R.string.info_promote_member_failure);
                        }
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    });
                    ChatManager.INSTANCE.updateChannel(chatId);
                }

                @Override
                public void onEmpty() {
                    ViewUtils.runSafely(getActivity(), () -> {
                        progressBar6.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getResources().getString(R.string.info_promote_member_failure), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.bn_not_promote_member), (dialog, which) -> {
            // The dialog closes itself.
        });

        alertDialog.show();
    }

    /**
     * Unlike revoke and promote, this shows the progress bar before sending. Success means the
     * returned channel's manager ids no longer contain the user.
     */
    private void showDemoteMemberDialog(long userID) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.title_demote_member));
        alertDialog.setMessage(getResources().getString(R.string.intro_demote_member));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.bn_do_demote_member), (dialog, which) -> {
            progressBar6.setVisibility(View.VISIBLE);
            ChannelUserRequest request = new ChannelUserRequest(chatId, userID);
            ApiRequests.removeManager(request, new ChannelCallbacks.ChannelRemoveListener() {
                @Override
                public void onLoaded(final Channel channel) {
                    ViewUtils.runSafely(getActivity(), () -> {
                        String message;
                        if (channel != null && !channel.getManagerIds().contains(userID)) {
                            message = getResources().getString(R.string.info_demote_member_success);
                            showChat(channel);
                        } else {
                            message = getResources().getString(R.string.info_demote_member_failure);
                        }
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    });
                    ChatManager.INSTANCE.updateChannel(chatId);
                }

                @Override
                public void onEmpty() {
                    ViewUtils.runSafely(getActivity(), () -> {
                        progressBar6.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getResources().getString(R.string.info_demote_member_failure), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.bn_not_promote_member), (dialog, which) -> {
            // The dialog closes itself.
        });

        alertDialog.show();
    }

    /////////////////////////
    //
    //  Private Functions
    //
    ////////////////////////

    private void openTopBarWithArguments(Bundle bundle) {
        Intent openChatIntent = new Intent(getActivity(), TopBarActivity.class);
        openChatIntent.putExtras(bundle);
        startActivity(openChatIntent);
    }

    /**
     * Every event handler renders through here, so showChat runs inside ViewUtils.runSafely with
     * the current activity.
     */
    private void refreshChatView(final BaseChat chat) {
        ViewUtils.runSafely(getActivity(), () -> showChat(chat));
    }

    /**
     * Returns before touching any state when the fragment has no activity, so in that case the
     * chat field is not replaced either.
     */
    private void showChat(BaseChat chat) {
        if (getActivity() == null) return;
        long ownID = App.getFileCache().getUserId();
        this.chat = chat;
        // This runs before the null check, so a null chat still starts a server fetch. For
        // example, when ChatManager had no cached copy in initArguments, setupViews'
        // showChat(null) requests the chat and then returns.
        updateChatIfEmpty();
        if (chat == null) return;

        // Each view lookup is null-checked, because findView can find nothing.
        TextView name = (TextView) findView(R.id.tvName);
        if (name != null) {
            name.setText(chat.getName());
        }

        updateNotificationInfo(chat);

        // Only users that UserManager can resolve are shown. If none resolve, the adapter and
        // the admin state keep their previous values, but the progress bar is still hidden and
        // isLoaded is still set.
        ArrayList<User> userList = UserManager.INSTANCE.getUsersFromArray(chat.getUserIds());
        if (userList.size() > 0) {
            RoundedImageView logo = (RoundedImageView) findView(R.id.ivLogo);
            if (logo != null) {
                loadChatLogo(logo, userList);
            }

            // The cast relies on chatType matching the real type of the chat passed in.
            if (chatType == RecipientType.Channel) {
                Channel tmp = (Channel) chat;
                adminIds = tmp.getManagerIds();

                // Only a manager sees the channel management container and the rename icon. Both
                // are made visible only when both views are found.
                if (adminIds.contains(ownID)) {
                    isAdmin = true;
                    LinearLayout ll_channel_management = (LinearLayout) findView(R.id.ll__container_channelmanagement);
                    ImageView iv_rename_channel = (ImageView) findView(R.id.iv_rename_channel);
                    if (ll_channel_management != null && iv_rename_channel != null) {
                        ll_channel_management.setVisibility(View.VISIBLE);
                        iv_rename_channel.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The adapter gets the new managers, users and listener together, after adminIds has
            // been updated for this chat.
            memberAdapter.setManagerIds(adminIds);
            memberAdapter.setUsers(userList);
            memberAdapter.setListener(memberClickListener);
        }
        progressBar6.setVisibility(View.GONE);

        isLoaded = true;
    }

    /**
     * isMutedNow decides both the label text and whether the date line is shown. When muted,
     * getMutedUntil is formatted with DateFormatter using the application context.
     */
    private void updateNotificationInfo(BaseChat chat) {
        boolean notificationState = chat.isMutedNow();
        TextView notificationDate = (TextView) findView(R.id.tv_notification_date);
        TextView notificationState_tv = (TextView) findView(R.id.tv_notification);
        if (notificationState_tv != null && notificationDate != null) {
            notificationState_tv.setText(getResources().getString(notificationState ? R.string.bn_mute_on : R.string.bn_mute_off));
            notificationDate.setVisibility(notificationState ? View.VISIBLE : View.GONE);
            if (notificationState) {
                Date muteDate = chat.getMutedUntil();
                Calendar mytime = Calendar.getInstance();
                mytime.setTime(muteDate);
                notificationDate.setText(getString(R.string.info_mute_disabled, DateFormatter.formatDateTime(App.getAppContext(), muteDate)));
            }
        }
    }

    /**
     * The fetch is started without a callback, so nothing is rendered from here. An empty user id
     * list triggers the fetch just as a null chat does.
     */
    private void updateChatIfEmpty() {
        if (chat == null || chat.getUserIds().size() < 1) {
            ChatManager.INSTANCE.updateChatFromServer(chatType, chatId);
        }
    }

    /**
     * Fetches the chat again, but the callback only refreshes the mute info and hides the progress
     * bar. The lambda's chat parameter hides the field, and neither the field nor the member list
     * is changed here.
     */
    private void refreshChatFromServer() {
        ChatManager.INSTANCE.updateChatFromServer(chatType, chatId, chat -> {
            ViewUtils.runSafely(getActivity(), () -> {
                if (chat != null) {
                    updateNotificationInfo(chat);
                }
                progressBar6.setVisibility(View.GONE);
            });
        });
    }

    /**
     * Collects, for each sender, the newest message that carries a usable location, and opens the
     * map fragment with that map.
     */
    private void openSharedMessages() {
        if (!isLoadingMessages) {
            isLoadingMessages = true; // block later calls
            // When the location check fails, the flag is cleared so the call from
            // onRequestPermissionsResult can run once permission is granted.
            if (PermissionUtils.checkLocationWithRequest(getActivity(), true)) {
                apiClient.getGroupApi().getMessageContent(
                        new MessageListRequest(chatType, chatId),
                        (result, pagination_data) -> {
                            HashMap<String, Message> latest_messages = new HashMap<>();
                            for (Message msg : result) {
                                // Senders whose key comes back empty are left out of the map.
                                String distinctID = RandomStrings.fromId(msg.getSenderId());
                                if (!distinctID.isEmpty()) {
                                    // An entry already stored for this sender is kept when its
                                    // sent date is null or not before the new message's date. Only
                                    // a strictly later new message can replace it. For example,
                                    // with 10:00 stored, an 11:00 message with a location replaces
                                    // it, and a 09:00 message is skipped.
                                    if (latest_messages.containsKey(distinctID)) {
                                        Date oldMessage_date = latest_messages.get(distinctID).getSentDate();
                                        if (oldMessage_date == null ||
                                                oldMessage_date.compareTo(msg.getSentDate()) >= 0) {
                                            continue;
                                        }
                                    }
                                    // Coordinates of exactly 0 in longitude or latitude count as
                                    // unusable. For example, a valid location at longitude 0.0 is
                                    // left out, and a newer message without a location leaves the
                                    // stored entry in place.
                                    if (msg.getLocation().isValid() && msg.getLocation().getLongitude() != 0d
                                            && msg.getLocation().getLatitude() != 0d) {
                                        // Keep only messages with a location
                                        latest_messages.put(distinctID, msg);
                                    }
                                }
                            }
                            // The same map goes both into the bundle under "messagesMap" and
                            // straight into MapFragmentFactory.
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("messagesMap", latest_messages);
                            // The map fragment replaces the content of R.id.container.
                            replaceFragment(
                                    MapFragmentFactory.createFragment(latest_messages, bundle),
                                    true,
                                    R.id.container);
                            isLoadingMessages = false; // unblock
                        },
                        error -> {
                            isLoadingMessages = false; // unblock
                        }
                );
            } else {
                isLoadingMessages = false; // unblock
            }
        }
    }

    /**
     * Opens GalleryFragment inside TopBarActivity. The params bundle uses the same "chatID" and
     * "type" keys that initArguments reads.
     */
    private void openSharedContent() {
        Bundle bundle = new Bundle();
        bundle.putLong("chatID", chatId);
        bundle.putString("type", chatType.getText());
        Intent openSharedIntent = new Intent(getActivity(), TopBarActivity.class);
        openSharedIntent.putExtra("targetFragment", GalleryFragment.class);
        openSharedIntent.putExtra("params", bundle);
        startActivity(openSharedIntent);
    }

    /**
     * Does nothing when the fragment has no activity.
     */
    private void showPasswordDialog() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.dialog_fragment_password);
            dialog.setTitle(getResources().getString(R.string.frm_new_password));
            final EditText password = (EditText) dialog.findViewById(R.id.et_new_password);
            final EditText password_retry = (EditText) dialog.findViewById(R.id.et_retry_password);
            Button save = (Button) dialog.findViewById(R.id.bn_save);
            Button abort = (Button) dialog.findViewById(R.id.bn_abort);

            abort.setOnClickListener(v -> dialog.dismiss());

            save.setOnClickListener(v -> {
                String pw1 = password.getText().toString();
                String pw2 = password_retry.getText().toString();
                // When the two entries differ, only a toast is shown and the dialog stays open so
                // the user can correct them.
                if (!pw1.equals(pw2)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.info_set_password_dont_match), Toast.LENGTH_LONG).show();
                } else {
                    // Matching entries send the password request, and the dialog is dismissed
                    // right away without waiting for the callbacks.
                    ChannelPasswordRequest request = new ChannelPasswordRequest(chatId, pw1);
                    ApiRequests.setPassword(request,
                            new BaseCallbacks.BaseStateListener() {
                                @Override
                                public void onFinished() {
                                    ViewUtils.runSafely(getActivity(), () -> {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.info_set_password_failure), Toast.LENGTH_LONG).show();
                                        progressBar6.setVisibility(View.GONE);
                                    });
                                }

                                @Override
                                public void onStarted() {
                                    ViewUtils.runSafely(getActivity(), () -> Toast.makeText(getActivity(), getResources().getString(R.string.info_set_password_success), Toast.LENGTH_LONG).show());
                                }
                            });
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * The invite screen's arguments are built from the current chat snapshot.
     */
    private void openInviteChannel() {
        Intent intent = new Intent(getActivity(), TopBarActivity.class);
        intent.putExtras(InviteUsersFragment.createArguments(chat));
        startActivity(intent);
    }

    /**
     * Picks the channel texts for channels, and the conversation texts for conversations and any
     * other type. The name field is filled with the current name, or left empty when the chat is
     * null.
     */
    private void showRenameDialog() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final Dialog dialog = new Dialog(activity);
            int intro_text = 0, dialog_title = 0, hint_text = 0;
            switch (chatType) {
                case Channel:
                    intro_text = R.string.intro_rename_channel;
                    dialog_title = R.string.title_rename_channel;
                    hint_text = R.string.etv_rename_channel;
                    break;
                case Conversation:
                default:
                    intro_text = R.string.intro_rename_conversation;
                    dialog_title = R.string.title_rename_conversation;
                    hint_text = R.string.etv_rename_conversation;
                    break;
            }
            // Inflated without a parent, then set as the dialog content.
            View dialog_view = getLayoutInflater().inflate(R.layout.dialog_fragment_channel_rename, null);

            TextView intro = (TextView) dialog_view.findViewById(R.id.tv_renmane_description);
            EditText new_nametv = (EditText) dialog_view.findViewById(R.id.et_channel_name);
            dialog.setContentView(dialog_view);
            dialog.setTitle(getResources().getString(dialog_title));
            intro.setText(getResources().getString(intro_text));
            new_nametv.setHint(getResources().getText(hint_text));
            final Button save = (Button) dialog.findViewById(R.id.bn_save);
            Button abort = (Button) dialog.findViewById(R.id.bn_abort);
            // This is the same view as new_nametv, looked up again through the dialog.
            final EditText new_name = (EditText) dialog.findViewById(R.id.et_channel_name);
            new_name.setText(chat != null ? chat.getName() : "");

            abort.setOnClickListener(v -> dialog.dismiss());

            // The dialog closes only when a renamed chat comes back. On onEmpty, or when the chat
            // type is neither channel nor conversation, it stays open.
            save.setOnClickListener(v -> {
                String name = new_name.getText().toString();
                if (chatType == RecipientType.Channel) {
                    ChannelRenameRequest channelRenameRequest = new ChannelRenameRequest(chatId, name);
                    ApiRequests.renameChannel(channelRenameRequest, new ChannelCallbacks.ChannelAddListener() {
                        @Override
                        public void onLoaded(Channel channel) {
                            // The returned chat is written into ChatManager here only when
                            // SocketManager reports no connection.
                            if (!SocketManager.isConnected())
                                ChatManager.INSTANCE.updateChat(channel);

                            ViewUtils.runSafely(getActivity(), () -> {
                                showChat(channel);
                                dialog.dismiss();
                            });
                        }

                        @Override
                        public void onEmpty() {

                        }
                    });
                } else if (chatType == RecipientType.Conversation) {
                    ConversationNameRequest request = new ConversationNameRequest(chatId, name);
                    // The conversation rename also passes the returned users to UserManager before
                    // the chat is rendered. No error callback is given.
                    apiClient.getGroupApi().changeConversationName(request, (conversation, users) -> {
                        UserManager.INSTANCE.updateUsers(users);
                        if (!SocketManager.isConnected())
                            ChatManager.INSTANCE.updateChat(conversation);

                        ViewUtils.runSafely(getActivity(), () -> {
                            showChat(conversation);
                            dialog.dismiss();
                        });
                    }, null);
                }
            });
            dialog.show();
        }
    }

    //////////////////////////////////////////
    //
    //  Overrides
    //
    //////////////////////////////////////////

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout without attaching it. setupViews does the rest of the view work.
        return inflater.inflate(R.layout.fragment_member_list, container, false);
    }

    @Override
    public boolean isNavigationRoot() {
        // The screen is reported as a navigation root.
        return true;
    }

    @Override
    protected void initArguments(@NonNull Bundle arguments) {
        // The "chatID" and "type" keys match the ones openSharedContent and openSearch write.
        // getChat may return null, and in that case the first showChat starts a server fetch.
        chatId = arguments.getLong("chatID");
        chatType = RecipientType.findByKey(arguments.getString("type"));
        chat = ChatManager.INSTANCE.getChat(chatId, chatType);
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity activity) {
        // The home button shows a close icon. Options menu items are cleared in
        // onCreateOptionsMenu, so the toolbar shows only the title.
        setHasOptionsMenu(true);
        ActionBar toolbar = activity.getSupportActionBar();
        if (toolbar != null) {
            toolbar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setDisplayShowCustomEnabled(false);
            toolbar.setTitle(R.string.title_information_list);
        }
    }

    @Override
    protected void setupViews(@NonNull View view, @NonNull Context context) {
        VectorDrawableCompat hash_logo = VectorDrawableCompat.create(getResources(), R.drawable.ic_hash, null);
        VectorDrawableCompat chat_logo = VectorDrawableCompat.create(getResources(), R.drawable.ic_chat_small, null);

        progressBar6 = (ProgressBar) view.findViewById(R.id.progressBar);
        // The progress bar is visible until the first showChat finishes with a chat.
        progressBar6.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.background_link_share), PorterDuff.Mode.MULTIPLY);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), true));
        // Nested scrolling is turned off, so the list scrolls together with the surrounding
        // layout.
        recyclerView.setNestedScrollingEnabled(false);

        // Starts with empty user and manager lists. showChat fills them once members resolve.
        memberAdapter = new UserAdapter(getActivity(), new ArrayList<>(), App.getFileCache().getUserId(), new ArrayList<>());
        memberAdapter.setListener(memberClickListener);
        recyclerView.setAdapter(memberAdapter);

        LinearLayout sharedContentLayout = (LinearLayout) view.findViewById(R.id.ll_shared_content);
        LinearLayout notification_ll = (LinearLayout) view.findViewById(R.id.ll_notifications);
        LinearLayout search = (LinearLayout) view.findViewById(R.id.ll_search);

        sharedContentLayout.setOnClickListener((v) -> openSharedContent());
        search.setOnClickListener((v) -> openSearch());
        // Ignored while chat is null. The dialog's callback stores the returned chat and then
        // fetches from the server to update the mute label.
        notification_ll.setOnClickListener((v) -> { if (chat != null) MuteDurationDialog.create(chat, chat -> {
            this.chat = chat;
            refreshChatFromServer();
        }, getContext()); });

        // Renders the cached chat before the type-specific setup below. With a null chat this only
        // starts the server fetch.
        showChat(chat);

        // Any chat type other than Conversation takes the channel branch.
        if (chatType == RecipientType.Conversation) {
            ((RoundedImageView) view.findViewById(R.id.ivLogo)).setImageDrawable(chat_logo);
            view.findViewById(R.id.iv_rename_channel).setOnClickListener((v) -> showRenameDialog());
            // the layout hides it (only channel managers rename channels); every member renames a conversation
            view.findViewById(R.id.iv_rename_channel).setVisibility(View.VISIBLE);
        } else {
            ((RoundedImageView) view.findViewById(R.id.ivLogo)).setImageDrawable(hash_logo);
            LinearLayout map = (LinearLayout) view.findViewById(R.id.ll_map);
            LinearLayout container_channel_activitys = (LinearLayout) view.findViewById(R.id.ll_container_channel_activitys);
            LinearLayout leave_channel = (LinearLayout) view.findViewById(R.id.ll_leave_channel);
            LinearLayout set_password = (LinearLayout) view.findViewById(R.id.ll_channel_password);
            LinearLayout ll_delete_channel = (LinearLayout) view.findViewById(R.id.ll_delete_channel);
            LinearLayout ll_invite_channel = (LinearLayout) view.findViewById(R.id.ll_invite_channel);

            // The rename listener is wired here, but the icon becomes visible only when showChat
            // finds the own id among the managers.
            view.findViewById(R.id.iv_rename_channel).setOnClickListener((v) -> showRenameDialog());
            map.setOnClickListener((v) -> openSharedMessages());

            map.setVisibility(View.VISIBLE);
            container_channel_activitys.setVisibility(View.VISIBLE);
            // After leaving, and likewise after deleting below, the app goes back to MainActivity
            // with FLAG_ACTIVITY_CLEAR_TOP, but only on success.
            leave_channel.setOnClickListener((v) ->
                    LeaveChannelDialog.show(getContext(), chatId, success -> {
                        if (success) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                final Intent intent = new Intent(activity, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(intent);
                            }
                        }
                    }));
            set_password.setOnClickListener((v) -> showPasswordDialog());
            ll_delete_channel.setOnClickListener((v) ->
                    DeleteChannelDialog.show(getContext(), chatId, success -> {
                        if (success) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                final Intent intent = new Intent(activity, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(intent);
                            }
                        }
                    }));

            // The invite entry is checked once, at setup, against the cached chat. Later showChat
            // calls do not show or hide it.
            long ownID = App.getFileCache().getUserId();
            if (chat != null && ((Channel) chat).canInvite(ownID)) {
                ll_invite_channel.setOnClickListener((v) -> openInviteChannel());
                ll_invite_channel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On success the current screen is closed with a back press, and the new conversation opens in
     * TopBarActivity. A failure only writes a log line.
     */
    protected void addMembers(long[] ids) {
        ChatCreator chatCreator = new ChatCreator();
        chatCreator.create(ids, new ChatCreator.Callback() {
            @Override
            public void onFailure(ContentInfo ci) {
                StashLog.log(logTag, ci.getSubtitle());
            }

            @Override
            public void onSuccess(boolean isSuccess, Conversation conversation) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                    openTopBarWithArguments(ChatFragment.createArguments(conversation));
                }
            }
        });
    }

    /**
     * Opens SearchFragment inside TopBarActivity, passing the same "chatID" and "type" keys as
     * openSharedContent.
     */
    public void openSearch() {
        Bundle bundle = new Bundle();
        bundle.putLong("chatID", chatId);
        bundle.putString("type", chatType.getText());
        Intent searchIntent = new Intent(getActivity(), TopBarActivity.class);
        searchIntent.putExtra("targetFragment", SearchFragment.class);
        searchIntent.putExtra("params", bundle);
        startActivity(searchIntent);
    }

    /**
     * Called when the channel was removed.
     *
     * @param event ChannelRemovedEvent with the removed channel.
     */
    @Subscribe
    public void onChannelDeleted(ChatManager.ChannelRemovedEvent event) {
        // Only the chat id is compared. When it matches, the screen goes back to MainActivity.
        if (event.getChatId() == chatId) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                activity.startActivityWithFlags(MainActivity.class, false);
            }
        }
    }

    /**
     * Called when the channel was updated.
     *
     * @param event ChannelUpdatedEvent with the updated channel.
     */
    @Subscribe
    public void onChannelUpdated(ChatManager.ChannelUpdatedEvent event) {
        // Renders the event's chat when its id matches, whatever the chat's type.
        if (event.getChat().getId() == chatId) {
            refreshChatView(event.getChat());
        }
    }

    /**
     * Called when multiple channels were updated.
     *
     * @param event ChannelsUpdatedEvent with the updated channels.
     */
    @Subscribe
    public void onChannelsUpdated(ChatManager.ChannelsUpdatedEvent event) {
        ArrayList<BaseChat> channelList = new ArrayList<>(event.getChats());

        // contains and indexOf find the entry by BaseChat.equals, and the entry from the event is
        // rendered instead of the field.
        if (channelList.contains(chat)) {
            BaseChat updateChat = channelList.get(channelList.indexOf(chat));
            refreshChatView(updateChat);
        }
    }

    /**
     * Called when the conversation was removed.
     *
     * @param event ConversationRemovedEvent with the removed conversation.
     */
    @Subscribe
    public void onConversationDeleted(ChatManager.ConversationRemovedEvent event) {
        // Same handling as onChannelDeleted: a matching id sends the user back to MainActivity.
        if (event.getChatId() == chatId) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                activity.startActivityWithFlags(MainActivity.class, false);
            }
        }
    }

    /**
     * Called when the conversation was updated.
     *
     * @param event ConversationUpdatedEvent with the updated conversation.
     */
    @Subscribe
    public void onConversationUpdated(ChatManager.ConversationUpdatedEvent event) {
        if (event.getChat().getId() == chatId) {
            refreshChatView(event.getChat());
        }
    }

    /**
     * Called when multiple conversations were updated.
     *
     * @param event ConversationsUpdatedEvent with the updated conversations.
     */

    @Subscribe
    public void onConversationsUpdated(ChatManager.ConversationsUpdatedEvent event) {
        ArrayList<BaseChat> conversationList = new ArrayList<>(event.getChats());

        // Same lookup as onChannelsUpdated, applied to the updated conversations.
        if (conversationList.contains(chat)) {
            BaseChat updateChat = conversationList.get(conversationList.indexOf(chat));
            refreshChatView(updateChat);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is cleared before the superclass call, so no item from the activity or an
        // earlier fragment stays.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @android.support.annotation.NonNull String[] permissions,
                                           @android.support.annotation.NonNull int[] grantResults) {
        // Both request codes retry openSharedMessages when the first result is granted. The
        // fallthrough from 992 repeats the same check, so a denial does nothing.
        switch (requestCode) {
            case 992:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openSharedMessages();
                    break;
                }
                // not granted: falls through to the next check
            case 496:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openSharedMessages();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume, before any render, asks for nothing. Later resumes ask ChatManager to
        // update the chat by type, and this method renders nothing itself.
        if (isLoaded) {
            switch (chatType) {
                case Channel:
                    ChatManager.INSTANCE.updateChannel(chatId);
                    break;
                case Conversation:
                    ChatManager.INSTANCE.updateConversation(chatId);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach the @Subscribe methods only between this registration and the
        // unregistration in onStop.
        UserManager.getEventBus().register(this);
        ChatManager.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        UserManager.getEventBus().unregister(this);
        ChatManager.getEventBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onUsersUpdated(final UserManager.UsersUpdatedSignal event) {
        // Any user update re-renders the chat, re-reading it from the ChatManager cache rather
        // than using the field, because member names and images come from UserManager.
        BaseChat chat = ChatManager.INSTANCE.getChat(chatId, chatType);
        if (chat != null) refreshChatView(chat);
    }
}
