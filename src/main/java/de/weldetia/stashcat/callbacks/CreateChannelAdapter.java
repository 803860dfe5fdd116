package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;
import de.weldetia.stashcat_api.model.channel.Channel;

/**
 * Delivers the newly created channel to ChannelDeleteListener.onLoaded. Its only caller is
 * createChannel in ApiRequests.
 */
final class CreateChannelAdapter implements ChannelApi.CreateChannelCallback {
    private final ChannelCallbacks.ChannelDeleteListener callback;

    private CreateChannelAdapter(ChannelCallbacks.ChannelDeleteListener callback) {
        this.callback = callback;
    }

    static ChannelApi.CreateChannelCallback create(ChannelCallbacks.ChannelDeleteListener callback) {
        return new CreateChannelAdapter(callback);
    }

    @Override
    public void onResult(Channel c) {
        callback.onLoaded(c);
    }
}
