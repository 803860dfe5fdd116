package de.weldetia.stashcat.chat;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.transfer.TransferPayloads;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat_api.model.inbox.Notification;
import de.weldetia.stashcat_api.request.invite.ActionRequiredListRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Zentrale Verwaltung der Benachrichtigungen (Einladungen, Schlüsselanfragen) aus
 * /notifications/get. Invites and key requests arriving over the socket reload the list.
 */
public enum NotificationDataManager {
    INSTANCE;

    private static final String TAG = NotificationDataManager.class.getSimpleName();
    private static final long minDifferenceBetweenUpdates = 30;
    private static final int pageSize = 100;
    private static AsyncEventBus eventBus;

    public volatile boolean isNotificationsUpdating = false;
    private Date lastUpdate = null;
    private final Map<Long, Notification> notifications = new LinkedHashMap<>();

    NotificationDataManager() {
        SocketManager.eventBus.register(this);
    }

    public static synchronized AsyncEventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new AsyncEventBus(Executors.newCachedThreadPool(
                    new ThreadFactoryBuilder().setNameFormat(TAG + "-event-thread-%d").build()));
        }
        return eventBus;
    }

    /**
     * A sorted copy of the known notifications.
     */
    public ArrayList<Notification> getNotificationsArray() {
        ArrayList<Notification> list;
        synchronized (notifications) {
            list = new ArrayList<>(notifications.values());
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Reloads the list from the server. With allowThrottle a reload within 30 s of the last one
     * is skipped. New notifications are posted one by one, then the whole list; the update always
     * ends with an UpdateFinishedEvent.
     */
    public void updateNotifications(boolean allowThrottle) {
        if (isNotificationsUpdating) {
            return;
        }
        if (allowThrottle && !DateFormatter.isTimeDifferenceExceeded(new Date(), lastUpdate, minDifferenceBetweenUpdates)) {
            getEventBus().post(new UpdateFinishedEvent());
            return;
        }
        isNotificationsUpdating = true;
        ApiProvider.getApiClient().getContactApi().getNotifications(new ActionRequiredListRequest(pageSize, 0),
                result -> {
                    ArrayList<Notification> inserted = new ArrayList<>();
                    synchronized (notifications) {
                        Map<Long, Notification> previous = new LinkedHashMap<>(notifications);
                        notifications.clear();
                        for (Notification notification : result) {
                            notifications.put(notification.getId(), notification);
                            if (!previous.containsKey(notification.getId())) {
                                inserted.add(notification);
                            }
                        }
                    }
                    lastUpdate = new Date();
                    for (Notification notification : inserted) {
                        getEventBus().post(new NotificationInsertedEvent(notification));
                    }
                    getEventBus().post(new NotificationsUpdatedEvent(getNotificationsArray()));
                    isNotificationsUpdating = false;
                    getEventBus().post(new UpdateFinishedEvent());
                }, error -> {
                    ComponentUtils.handleApiError(error);
                    isNotificationsUpdating = false;
                    getEventBus().post(new UpdateFinishedEvent());
                });
    }

    /**
     * Drops a notification the user has handled (accepted, declined, deleted).
     */
    public void removeNotification(long notificationId) {
        Notification removed;
        synchronized (notifications) {
            removed = notifications.remove(notificationId);
        }
        if (removed != null) {
            getEventBus().post(new NotificationRemovedEvent(removed));
        }
    }

    public void clear() {
        synchronized (notifications) {
            notifications.clear();
        }
        lastUpdate = null;
        getEventBus().post(new NotificationsUpdatedEvent(new ArrayList<>()));
    }

    /**
     * An invitation arrived over the socket.
     */
    @Subscribe
    public void onInvite(TransferPayloads.EmptyPayloadOne payload) {
        StashLog.d(TAG, "invite received");
        updateNotifications(false);
    }

    /**
     * Another user asks for a chat key over the socket.
     */
    @Subscribe
    public void onKeyRequest(TransferPayloads.EmptyPayloadTwo payload) {
        StashLog.d(TAG, "key request received");
        updateNotifications(false);
    }

    public static class NotificationInsertedEvent {
        private final Notification notification;

        NotificationInsertedEvent(Notification notification) {
            this.notification = notification;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    public static class NotificationRemovedEvent {
        private final Notification notification;

        NotificationRemovedEvent(Notification notification) {
            this.notification = notification;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    public static class NotificationsUpdatedEvent {
        private final ArrayList<Notification> notifications;

        NotificationsUpdatedEvent(ArrayList<Notification> notifications) {
            this.notifications = notifications;
        }

        public ArrayList<Notification> getNotifications() {
            return notifications;
        }
    }

    public static class UpdateFinishedEvent {
    }
}
