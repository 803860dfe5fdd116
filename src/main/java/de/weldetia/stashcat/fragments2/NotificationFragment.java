/*
 * Shows the inbox notifications of NotificationDataManager in a TimedAdapter and acts on a long
 * click. Key requests start a channel key exchange, open invites get an accept or decline dialog,
 * and other notifications get a read-only info dialog. In the key exchange, getMissingKeys returns
 * the requester's channels, processKeyRequests decrypts each channel key with the own private key,
 * and sendEncryptedKey re-encrypts it with the requester's public key on a pool thread. It then
 * hands the result to setChannelKey on the main thread, which stores it on the server, sends a
 * socket message and dismisses the notification. The fragment is registered on the manager's event
 * bus from onCreateView until onDestroyView, so inserts, removals and full updates reach the
 * adapter.
 */
package de.weldetia.stashcat.fragments2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.adapters.chats.TimedAdapter;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.NotificationDataManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.d.chat.ChatUserKeyParams;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.ChannelKey;
import de.weldetia.stashcat_api.model.e.Channel2;
import de.weldetia.stashcat_api.model.inbox.InboxMessage;
import de.weldetia.stashcat_api.model.inbox.Notification;
import de.weldetia.stashcat_api.model.f.InviteStatus;
import de.weldetia.stashcat_api.model.f.MessageType;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.company.UserRequest;
import de.weldetia.stashcat_api.request.invite.InviteIdRequest;
import de.weldetia.stashcat_api.request.invite.NotificationIdRequest;

import java.security.PublicKey;
import java.util.ArrayList;

import org.spongycastle.util.encoders.Hex;

public class NotificationFragment extends BaseListFragment<Notification> {
    public static final String TAG = NotificationFragment.class.getSimpleName();

    /**
     * Set in the constructor to the shared manager; all reads and refreshes go through it.
     */
    private NotificationDataManager notificationManager;

    public NotificationFragment() {
        notificationManager = NotificationDataManager.INSTANCE;
    }

    /**
     * The local copy is removed only in the success callback; on failure
     * ComponentUtils.handleApiError handles the error and the notification stays in the list.
     */
    private void dismissNotification(long notificationId) {
        NotificationIdRequest request = new NotificationIdRequest(notificationId);
        apiClient.getContactApi().deleteNotification(request,
                (r) -> notificationManager.removeNotification(notificationId),
                ComponentUtils::handleApiError);
    }

    // encrypts the channel key with the requesting user's public key off the main thread
    private void sendEncryptedKey(long nId, Channel2 channel, User user) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            PublicKey pKey = (PublicKey) CryptoUtils.importKeyFromPem(user.getPublicKey(), CryptoUtils.KeyType.publicKey);

            String key = channel.getKey();

            // A missing public key or an empty channel key is only logged; nothing is sent for
            // that channel and the notification is not dismissed on its account.
            if (pKey == null || key == null || key.isEmpty()) {
                StashLog.log(TAG, "pKey = null");
            } else {
                // The channel key is held as a hex string and is decoded to bytes before it is
                // encrypted for the requester.
                String base64string = BaseChat.encryptKey(pKey, Hex.decode(channel.getKey()));

                if (base64string.isEmpty()) {
                    StashLog.log(TAG, "base64string empty");
                } else {
                    // The API call and the later dismissal are posted to the main looper, so they
                    // start on the main thread.
                    new Handler(Looper.getMainLooper())
                            .post(() -> setChannelKey(nId, user, channel.getRecipientType(), channel.getChannelId(), base64string));
                }
            }
        });
    }

    private void requestKeyExchange(long nId, User reqUser) {
        // Whatever the view, the test comes down to whether the requester has an empty public key;
        // then a snackbar is shown and nothing is requested.
        if((getView() != null && reqUser.getPublicKey().isEmpty())
                || reqUser.getPublicKey().isEmpty()){
            Snackbar.make(getView(), getString(R.string.user_no_public_key), Snackbar.LENGTH_LONG).show();
        } else {
            UserRequest request = new UserRequest(reqUser.getId());
            // The server returns the channels whose key the requester is missing; an empty result
            // leads straight to dismissal in processKeyRequests.
            apiClient.getMessageApi().getMissingKeys(request, (pr) -> {
                processKeyRequests(nId, reqUser, pr);
            }, ComponentUtils::handleApiError);
        }
    }

    private void setChannelKey(long notificationId, User reqUser, RecipientType type, long channelId, String b64string) {
        ChannelKey cKey = new ChannelKey(reqUser.getId(), b64string);
        ChatUserKeyParams params = new ChatUserKeyParams(type, channelId, cKey);

        // Only a true result sends the key over SocketManager to the requester's socket id and
        // dismisses the notification; false is only logged. With several channels, each channel
        // that succeeds calls dismissNotification again.
        apiClient.getMessageApi().setMissingKey(params, (r) -> {
            if (r) {
                SocketManager.send(type, channelId, b64string, reqUser.getSocketId());
                dismissNotification(notificationId);
                StashLog.logInfo(TAG, "Key Setted");
            } else {
                StashLog.logInfo(TAG, "Fail Key Setted");
            }
        }, ComponentUtils::handleApiError);
    }


    /**
     * The neutral button only closes the dialog.
     */
    private void showInviteDialog(View view, Notification item) {
        String title = getString(item.getType() == MessageType.INVITE ? R.string.invite : R.string.unknown);

        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(buildInviteMessage(item))
                .setPositiveButton(getString(R.string.toAccept), (dialog, which) -> respondToInvite(view, item, true))
                .setNegativeButton(getString(R.string.toDecline), (dialog, which) -> respondToInvite(view, item, false))
                .setNeutralButton(getString(R.string.abort), null)
                .create().show();
    }

    private void respondToInvite(View v, @NonNull Notification item, boolean accept) {
        // The overlay and progress bar are looked up inside the long-clicked row view, so loading
        // is shown on that row.
        final View overlay = v.findViewById(R.id.overlay);
        final View progressBar = v.findViewById(R.id.progressBar);

        setLoadingVisible(true, overlay, progressBar);

        if (item.getContent() != null) {
            ApiClient client = ApiProvider.getApiClient();
            InviteIdRequest request = new InviteIdRequest(item.getContent().getId());
            if(accept){
                client.getContactApi().acceptInvite(request,
                        (v1) -> {
                            setLoadingVisible(false, overlay, progressBar);
                            // Accepting changes the status only when the server answers true,
                            // while declining changes it on any successful callback; errors only
                            // hide the loading views.
                            if(v1) {
                                updateInviteStatus(item, InviteStatus.ACCEPTED);
                            }
                        },
                        (e) -> setLoadingVisible(false, overlay, progressBar));
            } else {
                client.getContactApi().declineInvite(request,
                        (v12) -> {
                            setLoadingVisible(false, overlay, progressBar);
                            updateInviteStatus(item, InviteStatus.DECLINED);
                        },
                        (e) -> setLoadingVisible(false, overlay, progressBar));
            }
        }
    }


    private void showInviteInfoDialog(Notification item) {
        String title = getString(item.getType() == MessageType.INVITE ? R.string.invite : R.string.unknown);

        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(buildInviteMessage(item))
                .setPositiveButton(getString(R.string.ok), null)
                .create().show();
    }

    /**
     * Sets the status on the in-memory message and redraws the list; an acceptance also refreshes
     * the channel list, and notifications are then fetched again in every case.
     */
    private void updateInviteStatus(Notification obj, InviteStatus status) {
        InboxMessage msg = obj.getContent();
        if(msg != null) {
            msg.setStatus(status);

            ViewUtils.runSafely(getActivity(), () -> {
                TimedAdapter listAdapter = getFab();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

        if(status == InviteStatus.ACCEPTED){
            ChatManager.INSTANCE.updateChannels(false);
        }
        notificationManager.updateNotifications(false);
    }

    /**
     * Both views switch together through ViewUtils.runSafely with the current activity.
     */
    private void setLoadingVisible(boolean show, View overlay, View progressBar) {
        ViewUtils.runSafely(getActivity(), () -> {
            overlay.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }


    /**
     * Builds "<sender> <invite text>, blank line, <message text>", with the sender name and the
     * channel name in bold. When the status is not OPEN it adds a blank line and a coloured line
     * saying whether the invite was accepted or declined. Without content it returns only the
     * message_remove_invited_channel string.
     */
    private SpannableString buildInviteMessage(@NonNull final Notification item) {
        SpannableString spannable = new SpannableString(getString(R.string.message_remove_invited_channel));
        try {
            InboxMessage msg = item.getContent();
            if(msg != null) {
                // alreadyAnswered is true when the status is OPEN, and the answer line is added
                // only when it is false.
                boolean alreadyAnswered = msg.getStatus() == InviteStatus.OPEN;
                boolean accept = msg.getStatus() == InviteStatus.ACCEPTED;

                //Texts
                String channelName = msg.getChannel().getName();
                String sender = "";
                User tmp = msg.getSender();
                if (tmp != null) {
                    sender = String.format("%s %s", tmp.getFirstName(), tmp.getLastName());
                }

                String text = getString(R.string.invite_text, channelName);
                String text2 = msg.getText();
                String alreadyAnsweredText = getString(R.string.invite_declined);
                if (accept) {
                    alreadyAnsweredText = getString(R.string.invite_accepted);
                }

                String asString = String.format("%s %s\n\n%s", sender, text, text2);
                String fullText = asString;
                if(!alreadyAnswered) {
                    fullText = String.format("%s\n\n%s", asString, alreadyAnsweredText);
                }

                //Spans
                int senderStart = asString.indexOf(sender);
                int senderEnd = senderStart + sender.length();

                // The bold span starts one character before the channel name. Example: if the name
                // "Ops" first occurs at index 20, the span covers 19 to 23.
                int channelNameStart = asString.indexOf(channelName) - 1;
                int channelNameEnd = channelNameStart + 1 + channelName.length();

                spannable = new SpannableString(fullText);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), channelNameStart, channelNameEnd, 0);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), senderStart, senderEnd, 0);

                if(!alreadyAnswered) {
                    Context uiContext = getContext();
                    if (uiContext != null) {
                        // ACCEPTED is coloured state_ok and any other status that is not OPEN is
                        // coloured state_danger. The span covers the last
                        // alreadyAnsweredText.length() characters, which is the appended answer
                        // line.
                        int colorId = accept ? R.color.state_ok : R.color.state_danger;
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(uiContext, colorId)),
                                fullText.length() - alreadyAnsweredText.length(),
                                fullText.length(),
                                0);
                    }
                }
            }
        } catch (NullPointerException e) {
            // A null met anywhere above, such as a message without a channel, is logged, and the
            // spannable built so far is returned.
            StashLog.log(TAG, Log.getStackTraceString(e));
        }

        return spannable;
    }

    /**
     * Each channel key is decrypted in place with the private key from the file cache and then
     * handed to sendEncryptedKey. An empty list means there is nothing to send, so the
     * notification is dismissed at once.
     */
    private void processKeyRequests(long nId, User reqUser, ArrayList<Channel2> channels){
        Channel2 chat;
        for (int chatIndex = 0; chatIndex < channels.size(); chatIndex++) {
            chat = channels.get(chatIndex);
            chat.decryptKey(App.getFileCache().getPrivateKey());
            sendEncryptedKey(nId, chat, reqUser);
        }

        if(channels.size() == 0){
            // no matching channels found, dismiss.
            dismissNotification(nId);
        }
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);

        // The adapter is attached here and filled in onViewInflated.
        TimedAdapter adapter = new TimedAdapter(itemListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);

        TimedAdapter adapter = getFab();
        if (adapter != null) {
            adapter.replaceData(notificationManager.getNotificationsArray());

            // An empty list while notifications are still loading shows the progress indicator,
            // which updateFinished hides.
            if (adapter.getItems().size() == 0) {
                if (notificationManager.isNotificationsUpdating) {
                    setProgressVisible(true);
                }
            }
        }
    }

    @Override
    void setupContent(View v) {

    }

    @Override
    protected void onQueryChanged(String query) {
        TimedAdapter listAdapter = getFab();
        if (listAdapter != null) {
            final String lowerCaseQuery = query.toLowerCase();

            // Filters the manager's full array, not the adapter, matching the channel name first
            // and then the sender's full name. Notifications without content or channel never
            // match, so even an empty query hides them.
            Iterable<Notification> filtered = com.google.common.collect.Iterables.filter(notificationManager.getNotificationsArray(), (input) -> {
                boolean contained = false;
                InboxMessage content = input.getContent();
                if (content != null && content.getChannel() != null) {
                    contained = content.getChannel().getName().toLowerCase().contains(lowerCaseQuery);
                    if (!contained && content.getSender() != null) {
                        contained = (content.getSender()
                                .getFirstName() + " " + content.getSender().getLastName()).toLowerCase().contains(lowerCaseQuery);
                    }
                }
                return contained;
            });
            listAdapter.replaceData(Lists.newArrayList(filtered));
        }
    }

    @Override
    protected void onItemLongClick(View v, int subViewId, int position) {
        TimedAdapter adapter = getFab();
        // Assumes the adapter is attached, as it is whenever a row can be clicked.
        Notification notification = adapter.getItemAt(position);
        // Checks in order: key requests first, then invites with OPEN status, and everything else
        // opens the read-only info dialog.
        if (notification.getType() == MessageType.KEY_REQUEST) {
            requestKeyExchange(notification.getId(), notification.getUser());
        } else if(notification.getContent() != null && notification.getContent().getStatus() == InviteStatus.OPEN) {
            showInviteDialog(v, notification);
        } else {
            showInviteInfoDialog(notification);
        }
    }

    @Override
    @Nullable
    protected SortedAdapter getListAdapter() {
        return getFab();
    }

    @Nullable
    protected TimedAdapter getFab() {
        if (recyclerView != null) {
            return (TimedAdapter) recyclerView.getAdapter();
        }
        return null;
    }

    @Override
    protected boolean canShowFab() {
        // Logs a warning on every call before refusing the floating button.
        StashLog.logWarning(TAG, "showFloatingButton: return false");
        return false;
    }

    @Subscribe
    public void inserted(NotificationDataManager.NotificationInsertedEvent e) {
        ViewUtils.runSafely(getActivity(), () -> {
            TimedAdapter adapter = getFab();
            // Inserts only when isReadyToShow(); if the list was empty before, it scrolls to the
            // top so the new row is in view.
            if (isReadyToShow() && adapter != null) {
                boolean wasEmpty = isListEmpty();
                adapter.addItem(e.getNotification());
                if (wasEmpty) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        NotificationDataManager.getEventBus().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationDataManager.getEventBus().unregister(this);
    }

    @Override
    public void onRefresh() {
        StashLog.logDebug(TAG, "onRefresh swipe");
        notificationManager.updateNotifications(false);
    }

    @Subscribe
    public void removed(NotificationDataManager.NotificationRemovedEvent e) {
        ViewUtils.runSafely(getActivity(), () -> {
            TimedAdapter adapter = getFab();
            if (adapter != null && isReadyToShow()) {
                // Removes the row by the notification object carried in the event.
                adapter.removeItem(e.getNotification());
            }
        });
    }

    @Subscribe
    public void updateFinished(NotificationDataManager.UpdateFinishedEvent e) {
        // Runs whenever any update finishes and hides both indicators directly, without runSafely.
        setProgressVisible(false);
        setRefreshing(false);
    }

    @Subscribe
    public void updated(NotificationDataManager.NotificationsUpdatedEvent e) {
        ViewUtils.runSafely(getActivity(), () -> {
            TimedAdapter adapter = getFab();
            if (adapter != null && isReadyToShow()) {
                // The adapter gets a new ArrayList built from the event's collection rather than
                // the collection itself.
                adapter.replaceData(new ArrayList<>(e.getNotifications()));
            }
        });
    }
}
