/*
 * Adapts the chat API's CreateChannelCallback to a ChannelCreateListener. create wraps the
 * listener, and onResult forwards the reported Channel unchanged. The adapter has no error method,
 * so failures reach the listener only through the caller's separate error lambda.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;
import de.weldetia.stashcat_api.model.channel.Channel;

/**
 * Delivers the newly created channel to ChannelCreateListener.onLoaded. Its only caller is
 * createChannel in ApiRequests.
 */
final class CreateChannelAdapter implements ChannelApi.CreateChannelCallback {
    private final ChannelCallbacks.ChannelCreateListener callback;

    private CreateChannelAdapter(ChannelCallbacks.ChannelCreateListener callback) {
        this.callback = callback;
    }

    static ChannelApi.CreateChannelCallback create(ChannelCallbacks.ChannelCreateListener callback) {
        return new CreateChannelAdapter(callback);
    }

    @Override
    public void onResult(Channel c) {
        callback.onLoaded(c);
    }
}
