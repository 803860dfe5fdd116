/*
 * Registers its single instance on ChatManager's event bus when the enum is first used, so the two
 * @Subscribe methods receive count changes from then on. Each change, and each direct call to
 * postUnread, reads both counts anew from ChatManager and posts them as one UnreadCounts on its
 * own asynchronous bus. Subscribers of that bus are called on pool threads, not on the main
 * thread.
 */
package de.weldetia.stashcat.customs;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat_api.model.f.RecipientType;

import java.util.concurrent.Executors;

/**
 * Publishes the number of unread channels and conversations for the badges (tabs, chat toolbar):
 * on request, and whenever ChatManager reports a new count.
 */
public enum UnreadBadgeManager {
    INSTANCE;

    /**
     * Threads are named unread-badge-thread-0, -1 and so on; the cached pool reuses idle ones.
     */
    public static final AsyncEventBus eventBus = new AsyncEventBus(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("unread-badge-thread-%d").build()));

    UnreadBadgeManager() {
        ChatManager.getEventBus().register(this);
    }

    /**
     * Posts the current counts.
     */
    public void postUnread() {
        eventBus.post(new UnreadCounts(ChatManager.INSTANCE.getUnreadChannels(),
                ChatManager.INSTANCE.getUnreadConversations()));
    }

    @Subscribe
    public void onUnreadChannels(ChatManager.UnreadChannelCountEvent event) {
        // The event's contents are not used. Both counts are read again, so one event updates both
        // badges.
        postUnread();
    }

    @Subscribe
    public void onUnreadConversations(ChatManager.UnreadConversationCountEvent event) {
        postUnread();
    }

    public static class UnreadCounts {
        private final int channelCount;
        private final int conversationCount;

        UnreadCounts(int channelCount, int conversationCount) {
            this.channelCount = channelCount;
            this.conversationCount = conversationCount;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getConversationCount() {
            return conversationCount;
        }

        /**
         * The count of channels for RecipientType.Channel, of conversations otherwise.
         */
        public int getUnreadCount(RecipientType type) {
            return type == RecipientType.Channel ? channelCount : conversationCount;
        }
    }
}
