/*
 * Forwards the List from GroupApi.GroupListCallback.onGroups to a UserListListener's onLoaded
 * unchanged. ChatRequests.requestGroups uses it for getCompanyGroups and routes errors to onEmpty
 * itself.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.UserCallbacks;
import de.weldetia.stashcat_api.endpoints.GroupApi;

import java.util.List;

final class GroupListAdapter implements GroupApi.GroupListCallback {
    private final UserCallbacks.UserListListener callback;

    private GroupListAdapter(UserCallbacks.UserListListener callback) {
        this.callback = callback;
    }

    static GroupApi.GroupListCallback create(UserCallbacks.UserListListener callback) {
        return new GroupListAdapter(callback);
    }

    @Override
    public void onGroups(List l) {
        callback.onLoaded(l);
    }
}
