/*
 * Static helpers start channel calls on the chat API held in the api field inherited from
 * BaseRequest, and turn each outcome into a call on the caller's listener. Calls that return data
 * hand the listener to an adapter or delegate, which receives the result. Yes/no calls pass a
 * boolean lambda instead. Every helper returns void, so results reach the caller only through its
 * listener. Two helpers named requestChannels differ only in their request type, and Java picks
 * between them by the argument's declared type.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.request.channel.ChannelIdRequest;
import de.weldetia.stashcat_api.request.channel.ChannelLookupRequest;
import de.weldetia.stashcat_api.request.channel.ChannelMessageRequest;
import de.weldetia.stashcat_api.request.channel.ChannelOnlyRequest;
import de.weldetia.stashcat_api.request.channel.ChannelPagedRequest;
import de.weldetia.stashcat_api.request.channel.ChannelPasswordRequest;
import de.weldetia.stashcat_api.request.channel.ChannelPasswordUpdateRequest;
import de.weldetia.stashcat_api.request.channel.ChannelRenameRequest;
import de.weldetia.stashcat_api.request.channel.ChannelSearchRequest;
import de.weldetia.stashcat_api.request.channel.ChannelUserRequest;
import de.weldetia.stashcat_api.request.channel.CompanyChannelRequest;
import de.weldetia.stashcat_api.request.channel.CompanyRequest;
import de.weldetia.stashcat_api.request.channel.CompanyTimestampRequest;
import de.weldetia.stashcat_api.request.channel.CreateChannelRequest;

/**
 * Each helper skips the call, with no callback, when params or listener is null. Errors reach
 * ComponentUtils.handleApiError first, then end in onEmpty for result calls or onFinished for
 * state calls.
 */
public class ApiRequests extends BaseRequest {

    /**
     * Asks getAvailableInvites for users that can be invited, with the search in params. The
     * result is handed to ListCallbackDelegate.wrap(listener), and a failure ends in onEmpty.
     */
    public static void searchUsers(ChannelSearchRequest params, ChannelCallbacks.MemberListListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().getAvailableInvites(params, ListCallbackDelegate.wrap(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * Only a true result triggers onStarted. A false result and an error both end in onFinished,
     * so the listener cannot tell a refused deletion from a failed request. inviteUsers,
     * setPassword, requestJoin and leaveChannel use the same mapping.
     */
    public static void deleteChannel(ChannelIdRequest params, BaseCallbacks.BaseStateListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().deleteChannel(params, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                ComponentUtils.handleApiError(e);
                listener.onFinished();
            });
        }
    }

    /**
     * The member list arrives through MembersAdapter, which passes it to listener.onLoaded as
     * received.
     */
    public static void getMembers(ChannelLookupRequest params, ChannelCallbacks.UserListListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().getMembers(params, MembersAdapter.create(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * The created channel is reported to a ChannelCreateListener, the type CreateChannelAdapter
     * requires.
     */
    public static void createChannel(CreateChannelRequest params, ChannelCallbacks.ChannelCreateListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().createChannel(params, CreateChannelAdapter.create(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * Sends the invite request through createInvite; true, false and errors map as in
     * deleteChannel.
     */
    public static void inviteUsers(ChannelMessageRequest params, BaseCallbacks.BaseStateListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().createInvite(params, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                ComponentUtils.handleApiError(e);
                listener.onFinished();
            });
        }
    }

    /**
     * Sends the password change through editPassword. True becomes onStarted; false or an error
     * becomes onFinished.
     */
    public static void setPassword(ChannelPasswordRequest params, BaseCallbacks.BaseStateListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().editPassword(params, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                ComponentUtils.handleApiError(e);
                listener.onFinished();
            });
        }
    }

    /**
     * params carries the paging for getFiles, and results go to ListDelegate.wrap(listener).
     */
    public static void requestChannelFiles(ChannelPagedRequest params, ChannelCallbacks.FileListListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().getFiles(params, ListDelegate.wrap(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * Fetches channel info for the request in params and hands the result to
     * ChannelListDelegate.wrap(listener). On error the listener gets onEmpty once the handler has
     * run.
     */
    public static void requestChannel(CompanyChannelRequest params, ChannelCallbacks.ChannelMembersListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().getChannelInfo(params, ChannelListDelegate.wrap(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * Joins through joinChannel with a ChannelPasswordUpdateRequest. The outcome maps to onStarted
     * or onFinished as in deleteChannel.
     */
    public static void requestJoin(ChannelPasswordUpdateRequest params, BaseCallbacks.BaseStateListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().joinChannel(params, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                ComponentUtils.handleApiError(e);
                listener.onFinished();
            });
        }
    }

    /**
     * Leaves the channel through leaveChannel; the same true, false and error mapping applies.
     */
    public static void leaveChannel(ChannelOnlyRequest params, BaseCallbacks.BaseStateListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().leaveChannel(params, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                ComponentUtils.handleApiError(e);
                listener.onFinished();
            });
        }
    }

    /**
     * The renamed Channel comes back through RenameChannelAdapter to the ChannelAddListener's
     * onLoaded.
     */
    public static void renameChannel(ChannelRenameRequest params, ChannelCallbacks.ChannelAddListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().renameChannel(params, RenameChannelAdapter.create(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * This overload is chosen for a CompanyTimestampRequest. getSubscribedChannels yields two
     * lists, which ListPairCallback passes together, in order, to onLoaded(list1, list2).
     */
    public static void requestChannels(CompanyTimestampRequest params, ChannelCallbacks.ChannelsMembersListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().getSubscribedChannels(params, ListPairCallback.create(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * Grants moderator status through addModeratorStatus. AddModeratorAdapter delivers the
     * returned Channel to the ChannelOpenListener.
     */
    public static void addManager(ChannelUserRequest params, ChannelCallbacks.ChannelOpenListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().addModeratorStatus(params, AddModeratorAdapter.create(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * Revokes moderator status through removeModeratorStatus. RemoveModeratorAdapter passes the
     * returned Channel to the ChannelRemoveListener.
     */
    public static void removeManager(ChannelUserRequest params, ChannelCallbacks.ChannelRemoveListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().removeModeratorStatus(params, RemoveModeratorAdapter.create(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * Removes the user named in params from the channel and hands the result to
     * ChannelDelegate.wrap(listener).
     */
    public static void removeMember(ChannelUserRequest params, ChannelCallbacks.ChannelUpdateListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().removeUser(params, ChannelDelegate.wrap(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * Loads recommendations through getRecommendations. It shares the ChannelListListener type
     * with the CompanyRequest overload of requestChannels, but its results go through
     * RecommendationsAdapter, which passes the list straight to onLoaded.
     */
    public static void requestAppendChannels(CompanyRequest params, ChannelCallbacks.ChannelListListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().getRecommendations(params, RecommendationsAdapter.create(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }

    /**
     * This overload is chosen for a CompanyRequest. It lists visible channels through
     * getVisibleChannels and ItemListDelegate.wrap(listener), and a failure ends in onEmpty.
     */
    public static void requestChannels(CompanyRequest params, ChannelCallbacks.ChannelListListener listener) {
        if (params != null && listener != null) {
            api.getChatApi().getVisibleChannels(params, ItemListDelegate.wrap(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }
}
