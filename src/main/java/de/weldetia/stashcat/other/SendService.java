package de.weldetia.stashcat.other;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.database.MessageDatabase;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.request.conversation.SendMessageRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Sends the messages MessageComposer stored in the SENDING state, oldest first and one at a
 * time, through /message/send. A sent message replaces its pending row, a refused one is marked
 * FAILED; either way a SendResult is posted. The service stops when nothing is left to send.
 */
public class SendService extends Service {

    private static final String tag = "SendService";

    public static volatile boolean isRunning = false;

    public static AsyncEventBus eventBus = new AsyncEventBus(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat(tag + "-event-thread-%d").build()));

    /**
     * Send timestamps tried in this run, so a message whose state cannot be changed is not sent
     * again and again.
     */
    private final Set<Long> attempted = new HashSet<>();

    public static class SendResult {
        private final Message message;
        private final boolean success;

        SendResult(Message message, boolean success) {
            this.message = message;
            this.success = success;
        }

        /**
         * The message as the server stored it, or the pending one when sending failed.
         */
        public Message getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            isRunning = true;
            attempted.clear();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(this::sendNext);
        }
        return START_NOT_STICKY;
    }

    private void sendNext() {
        MessageDatabase database = new MessageDatabase(getApplicationContext());
        ArrayList<Message> unsent = database.getUnsentMessages();
        if (unsent.isEmpty() || !attempted.add(unsent.get(0).getReadTime())) {
            finish();
            return;
        }
        final Message pending = unsent.get(0);
        StashLog.d(tag, "sending message %d", pending.getReadTime());
        ApiProvider.getApiClient().getGroupApi().sendMessage(new SendMessageRequest(pending),
                sent -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    // the send time identifies the pending message in the chat's list (MessageAdapter.replaceMessage)
                    sent.setReadTime(pending.getReadTime());
                    sent.setReadState(DeliveryStatus.TRANSMITTED); // as MessageApi marks the messages it loads
                    database.replaceSentMessage(pending, sent);
                    eventBus.post(new SendResult(sent, true));
                    sendNext();
                }),
                error -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    ComponentUtils.handleApiError(error);
                    database.markMessageFailed(pending);
                    pending.setSenderId(App.getFileCache().getUserId()); // the unsent row is read without its sender
                    eventBus.post(new SendResult(pending, false));
                    sendNext();
                }));
    }

    private void finish() {
        isRunning = false;
        stopSelf();
    }
}
