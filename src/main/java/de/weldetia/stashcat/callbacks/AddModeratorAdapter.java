/*
 * Hands the Channel from a ChannelApi.RemoveUserCallback result to a ChannelOpenListener's
 * onLoaded; ApiRequests.addManager passes it to addModeratorStatus, so granting moderator status
 * reports through this RemoveUserCallback type.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;
import de.weldetia.stashcat_api.model.channel.Channel;

final class AddModeratorAdapter implements ChannelApi.RemoveUserCallback {
    private final ChannelCallbacks.ChannelOpenListener callback;

    private AddModeratorAdapter(ChannelCallbacks.ChannelOpenListener callback) {
        this.callback = callback;
    }

    static ChannelApi.RemoveUserCallback create(ChannelCallbacks.ChannelOpenListener callback) {
        return new AddModeratorAdapter(callback);
    }

    @Override
    public void onResult(Channel c) {
        callback.onLoaded(c);
    }
}
