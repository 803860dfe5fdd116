/*
 * Forwards the user list from UserApi.UserListCallback to MemberListCallback.onLoaded unchanged.
 * SearchRequests.search creates one per call and reports failures through its own lambda, which
 * calls onEmpty.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.MemberCallbacks;
import de.weldetia.stashcat_api.endpoints.UserApi;

import java.util.ArrayList;

final class UserListAdapter implements UserApi.UserListCallback {
    private final MemberCallbacks.MemberListCallback callback;

    private UserListAdapter(MemberCallbacks.MemberListCallback callback) {
        this.callback = callback;
    }

    static UserApi.UserListCallback create(MemberCallbacks.MemberListCallback callback) {
        return new UserListAdapter(callback);
    }

    @Override
    public void onResult(ArrayList l) {
        callback.onLoaded(l);
    }
}
