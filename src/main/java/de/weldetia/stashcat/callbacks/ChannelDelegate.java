/*
 * Adapts a ChannelCallbacks.ChannelUpdateListener to the ChannelApi.RemoveUserCallback interface:
 * wrap builds the adapter, and each onResult passes the returned Channel unchanged to the
 * listener's onLoaded.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;
import de.weldetia.stashcat_api.model.channel.Channel;

final class ChannelDelegate implements ChannelApi.RemoveUserCallback {
    private final ChannelCallbacks.ChannelUpdateListener listener;

    private ChannelDelegate(ChannelCallbacks.ChannelUpdateListener listener) {
        this.listener = listener;
    }

    static ChannelApi.RemoveUserCallback wrap(ChannelCallbacks.ChannelUpdateListener listener) {
        return new ChannelDelegate(listener);
    }

    @Override
    public void onResult(Channel channel) {
        listener.onLoaded(channel);
    }
}
