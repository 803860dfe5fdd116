/*
 * Forwards the member list from ChannelApi.MembersCallback to a UserListListener's onLoaded
 * unchanged. ApiRequests.getMembers wraps its listener with create and handles errors through a
 * separate lambda.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;

import java.util.ArrayList;

final class MembersAdapter implements ChannelApi.MembersCallback {
    private final ChannelCallbacks.UserListListener callback;

    private MembersAdapter(ChannelCallbacks.UserListListener callback) {
        this.callback = callback;
    }

    static ChannelApi.MembersCallback create(ChannelCallbacks.UserListListener callback) {
        return new MembersAdapter(callback);
    }

    @Override
    public void onResult(ArrayList l) {
        callback.onLoaded(l);
    }
}
