/*
 * Turns a notification tap into opening a chat. onStartCommand reads the chat id and type from the
 * intent, posts a ChatOpenEvent on the shared NotificationRegistry bus, then stops itself. Guava's
 * EventBus wraps an event that no one subscribes to in a DeadEvent. The subscriber registered in
 * the static block catches exactly that case, so the fallback in openChat runs only when no screen
 * is registered for ChatOpenEvent.
 */
package de.weldetia.stashcat.other;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Started by a tapped message notification with the extra "openInfo" {chat_id, type}. An open
 * chat screen takes the ChatOpenEvent and switches to that chat; when no screen listens, the chat
 * is opened in a new TopBarActivity (or the app is started when the chat is unknown).
 */
public class NotiService extends Service {

    private static final String tag = "NotiService";

    /**
     * Shared bus: any object registered here for ChatOpenEvent receives the event, and the
     * fallback does not run.
     */
    public static final EventBus NotificationRegistry = new EventBus(tag);

    static {
        NotificationRegistry.register(new Object() {
            @Subscribe
            public void onUnhandled(DeadEvent deadEvent) {
                if (deadEvent.getEvent() instanceof ChatOpenEvent) {
                    openChat((ChatOpenEvent) deadEvent.getEvent());
                }
            }
        });
    }

    public static class ChatOpenEvent {
        private final long chatId;
        private final RecipientType chatType;

        public ChatOpenEvent(long chatId, RecipientType chatType) {
            this.chatId = chatId;
            this.chatType = chatType;
        }

        public long getChatId() {
            return chatId;
        }

        public RecipientType getChatType() {
            return chatType;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle openInfo = intent != null ? intent.getBundleExtra("openInfo") : null;
        if (openInfo != null) {
            // getLong returns 0 when chat_id is absent from the bundle.
            RecipientType type = RecipientType.findByKey(openInfo.getString("type"));
            StashLog.d(tag, "open %s %d", type, openInfo.getLong("chat_id"));
            // A plain EventBus delivers on the posting thread, so any fallback activity start
            // happens before stopSelf.
            NotificationRegistry.post(new ChatOpenEvent(openInfo.getLong("chat_id"), type));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static void openChat(ChatOpenEvent event) {
        // Any type other than Channel is looked up as a conversation.
        BaseChat chat = event.getChatType() == RecipientType.Channel
                ? DataHolder.INSTANCE.getChannel(event.getChatId())
                : DataHolder.INSTANCE.getConversation(event.getChatId());
        Intent intent;
        if (chat != null) {
            intent = new Intent(App.getAppContext(), TopBarActivity.class);
            intent.putExtras(ChatFragment.createArguments(chat));
            // Started from the application context, which has no task of its own, hence NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(App.getAppContext(), StartActivity.class);
            // An unknown chat restarts the app from StartActivity in a fresh task, clearing the
            // existing one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        App.getAppContext().startActivity(intent);
    }
}
