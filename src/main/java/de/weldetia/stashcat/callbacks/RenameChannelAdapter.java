/*
 * Forwards the Channel from a RenameChannelCallback to ChannelAddListener.onLoaded unchanged.
 * ApiRequests.renameChannel creates one per call, so each adapter is bound to the listener of a
 * single request.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;
import de.weldetia.stashcat_api.model.channel.Channel;

final class RenameChannelAdapter implements ChannelApi.RenameChannelCallback {
    private final ChannelCallbacks.ChannelAddListener callback;

    private RenameChannelAdapter(ChannelCallbacks.ChannelAddListener callback) {
        this.callback = callback;
    }

    static ChannelApi.RenameChannelCallback create(ChannelCallbacks.ChannelAddListener callback) {
        return new RenameChannelAdapter(callback);
    }

    @Override
    public void onResult(Channel c) {
        callback.onLoaded(c);
    }
}
