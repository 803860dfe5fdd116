/*
 * Delivers the Channel returned when moderator status is revoked to a ChannelRemoveListener's
 * onLoaded. It shares the RemoveUserCallback interface with AddModeratorAdapter, and the two
 * differ only in the listener type they forward to.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;
import de.weldetia.stashcat_api.model.channel.Channel;

final class RemoveModeratorAdapter implements ChannelApi.RemoveUserCallback {
    private final ChannelCallbacks.ChannelRemoveListener callback;

    private RemoveModeratorAdapter(ChannelCallbacks.ChannelRemoveListener callback) {
        this.callback = callback;
    }

    static ChannelApi.RemoveUserCallback create(ChannelCallbacks.ChannelRemoveListener callback) {
        return new RemoveModeratorAdapter(callback);
    }

    @Override
    public void onResult(Channel c) {
        callback.onLoaded(c);
    }
}
