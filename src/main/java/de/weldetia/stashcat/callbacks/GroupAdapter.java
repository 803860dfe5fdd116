/*
 * Delivers the single Group from a GroupApi.GroupCallback to a UserListener's onLoaded.
 * ChatRequests.requestFirst creates it for getGroupInfo and handles failures separately with
 * onEmpty.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.UserCallbacks;
import de.weldetia.stashcat_api.endpoints.GroupApi;
import de.weldetia.stashcat_api.model.user.Group;

final class GroupAdapter implements GroupApi.GroupCallback {
    private final UserCallbacks.UserListener callback;

    private GroupAdapter(UserCallbacks.UserListener callback) {
        this.callback = callback;
    }

    static GroupApi.GroupCallback create(UserCallbacks.UserListener callback) {
        return new GroupAdapter(callback);
    }

    @Override
    public void onGroup(Group group) {
        callback.onLoaded(group);
    }
}
