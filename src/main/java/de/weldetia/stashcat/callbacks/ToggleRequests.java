package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.request.conversation.ConversationIdRequest;
import de.weldetia.stashcat_api.request.conversation.MessageIdRequest;

/**
 * Each toggle ignores null arguments and maps true to onStarted, false or an error to onFinished.
 * On error, onFinished runs before ComponentUtils.enablePushService sees the error.
 */
public class ToggleRequests extends BaseRequest {
    public static void setEnabled(ConversationIdRequest idRequest, BaseCallbacks.BaseStateListener listener) {
        if (idRequest != null && listener != null) {
            api.getConversationApi().setEnabled(idRequest, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                listener.onFinished();
                ComponentUtils.enablePushService(e);
            });
        }
    }

    /**
     * Takes a MessageIdRequest, unlike setEnabled, and calls the conversation API's setVisible.
     */
    public static void setVisible(MessageIdRequest idRequest, BaseCallbacks.BaseStateListener listener) {
        if (idRequest != null && listener != null) {
            api.getConversationApi().setVisible(idRequest, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                listener.onFinished();
                ComponentUtils.enablePushService(e);
            });
        }
    }

    /**
     * Identical to setVisible except that it calls setHidden.
     */
    public static void setHidden(MessageIdRequest idRequest, BaseCallbacks.BaseStateListener listener) {
        if (idRequest != null && listener != null) {
            api.getConversationApi().setHidden(idRequest, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                listener.onFinished();
                ComponentUtils.enablePushService(e);
            });
        }
    }
}
