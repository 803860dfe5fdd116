package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.request.conversation.ConversationIdRequest;
import de.weldetia.stashcat_api.request.conversation.MessageIdRequest;

/**
 * Each toggle ignores null arguments and maps true to onStarted, false or an error to onFinished.
 * On error, onFinished runs before ComponentUtils.handleApiError sees the error.
 */
public class ToggleRequests extends BaseRequest {
    public static void setEnabled(ConversationIdRequest idRequest, BaseCallbacks.BaseStateListener listener) {
        if (idRequest != null && listener != null) {
            api.getGroupApi().archiveConversation(idRequest, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                listener.onFinished();
                ComponentUtils.handleApiError(e);
            });
        }
    }

    /**
     * Takes a MessageIdRequest, unlike setEnabled, and likes the message.
     */
    public static void setVisible(MessageIdRequest idRequest, BaseCallbacks.BaseStateListener listener) {
        if (idRequest != null && listener != null) {
            api.getGroupApi().likeMessage(idRequest, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                listener.onFinished();
                ComponentUtils.handleApiError(e);
            });
        }
    }

    /**
     * Identical to setVisible except that it unlikes the message.
     */
    public static void setHidden(MessageIdRequest idRequest, BaseCallbacks.BaseStateListener listener) {
        if (idRequest != null && listener != null) {
            api.getGroupApi().unlikeMessage(idRequest, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                listener.onFinished();
                ComponentUtils.handleApiError(e);
            });
        }
    }
}
