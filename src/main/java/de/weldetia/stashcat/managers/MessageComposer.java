/*
 * Builds outgoing chat messages from typed text, attachments or a location, encrypts them with the
 * chat key, stores them in the local message database and starts the send service. It then hands
 * the decrypted message to the listener. Every send goes through sendMessageInBackground on
 * AsyncTask's thread pool. Listener calls are routed through ViewUtils.runSafely with the
 * activity. Pending text and attachments are per-instance state that takeInputText and
 * takeAttachments consume and clear on each send.
 */
package de.weldetia.stashcat.managers;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.weldetia.stashcat.customs.gifview.EditTextFileSupport;
import de.weldetia.stashcat.database.MessageDatabase;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.LocationFormatter;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.Location;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageComposer {
    private final String tag = getClass().getSimpleName();

    private EditTextFileSupport editText;
    private Activity activity;

    private final long chatId;
    @NonNull
    private final RecipientType chatType;
    @NonNull
    private final String chatKey;

    private boolean hasPendingFile = false;
    private String pendingText = "";
    private ArrayList<File> attachments;

    @Nullable
    private final ComposerListener listener;

    /**
     * When key is null, the decrypted key is looked up in DataHolder by chat id and type. chatKey
     * is marked non-null, so it relies on that lookup returning a value.
     */
    public MessageComposer(@NonNull Activity activity, long id, @NonNull RecipientType type,
                           @Nullable String key, @Nullable EditTextFileSupport editText, @Nullable ComposerListener listener) {
        chatType = type;
        chatId = id;
        this.listener = listener;
        this.activity = activity;
        this.editText = editText;
        if(key != null){
            chatKey = key;
        }
        else{
            chatKey = DataHolder.INSTANCE.getDecryptedChatKey(id, type);
        }


        attachments = new ArrayList<>();
    }

    private void dispatchMessage(final Message message) {
        // Encrypt message, store it in db and dispatch send service
        message.encrypt(chatKey);
        new MessageDatabase(App.getAppContext()).insertMessage(message);
        DataHolder.INSTANCE.startSendService();
    }

    /**
     * decrypt is called on the same object that dispatchMessage encrypted, so it must run after
     * dispatchMessage for the listener to get readable text.
     */
    private void deliverMessage(final Message message){
        message.decrypt(chatKey);
        if (listener != null) {
            ViewUtils.runSafely(activity, () -> listener.onMessageSent(message));
        }
    }

    /**
     * Pending text overrides the editor text, but the editor is cleared either way. For example,
     * editor "hi" with pendingText "photo" sends "photo" and discards "hi". pendingText is reset
     * on every call.
     */
    private String takeInputText() {
        String send = "";
        if(editText != null) {
            send = editText.getText().toString().trim();
            ViewUtils.runSafely(activity, () -> editText.setText(""));
        }

        if (!pendingText.isEmpty()) {
            send = pendingText;
        }
        pendingText = "";

        return send;
    }

    @Nullable
    private Location lookupLocation() {
        android.location.Location gpsLocation = null;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            List<String> provide = locationManager.getProviders(false);
            try {
                for (int i = provide.size() - 1; i >= 0; i--) {

                    gpsLocation = locationManager.getLastKnownLocation(provide.get(i));

                    if (gpsLocation != null) {
                        StashLog.debug("GEO", "Provider: %s", provide.get(i));
                        break;
                    }
                }

                if (gpsLocation != null) {
                    StashLog.debug("GEO", LocationFormatter.formatLocation(activity, gpsLocation));
                } else {
                    StashLog.debug("GEO", "Location == null");
                }
            } catch (SecurityException e) {
                StashLog.error(tag, Log.getStackTraceString(e));
            }
        }

        return gpsLocation != null ? new Location(gpsLocation.getLatitude(), gpsLocation.getLongitude()) : null;
    }


    private void resetAttachments() {
        attachments.clear();
        hasPendingFile = false;
        notifyAttachmentsChanged();
    }

    /**
     * Without a pending file, a new empty list is returned and the stored attachments are left
     * untouched. With one, a copy is returned and the state is reset, which notifies the listener.
     */
    private ArrayList<File> takeAttachments() {
        ArrayList<File> result;
        if (hasPendingFile) {
            result = new ArrayList<>(attachments);
            resetAttachments();
        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    private void notifyAttachmentsChanged() {
        if (listener != null) {
            ViewUtils.runSafely(activity, () -> listener.onAttachmentStateChanged(hasPendingFile));
        }
    }

    private void notifyBeforeSend() {
        if (listener != null) {
            ViewUtils.runSafely(activity, ListenerNotifier.create(listener));
        }
    }

    public void attemptSend() {
        StashLog.debug(tag, "attemptSend");
        sendMessageInBackground(takeInputText(),null, takeAttachments(), ContentType.TEXT);
    }

    /**
     * Adding an attachment sends immediately. The listener first sees true, then attemptSend
     * consumes the file and resets, so the listener sees false. For example, one file with
     * infoText "x" produces a message with text "x" and that file.
     */
    public void addAttachment(File file, String infoText) {
        hasPendingFile = true;
        notifyAttachmentsChanged();
        attachments.add(file);

        pendingText = infoText;
        attemptSend();
    }

    /**
     * No files are attached, and the message type is LOCATION instead of TEXT.
     */
    public void attachLocation(Location location, String text) {
        StashLog.debug(tag, "setAttachLocation");
        sendMessageInBackground(text,location, null, ContentType.LOCATION);
    }

    /**
     * Runs entirely on a pool thread. When location sharing is enabled and no location is passed,
     * the device's last known location is looked up. Otherwise the passed location, possibly null,
     * is used as is. So a plain text send with sharing on carries the device location.
     */
    public void sendMessageInBackground(String messageText, @Nullable Location location, @Nullable ArrayList<File> files, ContentType contentType) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            StashLog.debug(tag, "attemptSendMessage");

            notifyBeforeSend();

            long now = System.currentTimeMillis();
            Message message = new Message();
            message.setTarget(chatType, chatId);
            message.setText(messageText);
            // Read time and sent date share one timestamp, so the sender's own message counts as
            // read at the moment it was sent.
            message.setReadTime(now);
            message.setSenderId(App.getFileCache().getUserId());
            message.setSentDate(new Date(now));
            if (files != null) {
                message.setFiles(files);
            }

            message.setReadState(DeliveryStatus.SENDING);
            message.setKind("message");
            message.setMessageType(contentType);

            if (App.getFileCache().isLocationSharingEnabled() && location == null) {
                message.setLocation(lookupLocation());
            } else {
                message.setLocation(location);
            }

            dispatchMessage(message);
            // The message is stored and queued before the listener sees it.
            deliverMessage(message);
        });
    }

    public interface ComposerListener {
        void onPreSend();
        void onMessageSent(Message message);
        void onAttachmentStateChanged(boolean hasAttachments);
    }
}
