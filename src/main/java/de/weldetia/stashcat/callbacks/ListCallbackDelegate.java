/*
 * Bridges UserApi's user-list callback to a ChannelCallbacks.MemberListListener, passing the same
 * raw members list reference to onLoaded without filtering it.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.UserApi;

import java.util.ArrayList;

final class ListCallbackDelegate implements UserApi.UserListCallback {
    private final ChannelCallbacks.MemberListListener listener;

    private ListCallbackDelegate(ChannelCallbacks.MemberListListener listener) {
        this.listener = listener;
    }

    /**
     * The only way to obtain the adapter, because the constructor is private.
     */
    static UserApi.UserListCallback wrap(ChannelCallbacks.MemberListListener listener) {
        return new ListCallbackDelegate(listener);
    }

    @Override
    public void onResult(ArrayList members) {
        listener.onLoaded(members);
    }
}
