/*
 * Adapts a ChannelCallbacks.ChannelMembersListener to ChannelApi.ChannelInfoCallback, so the
 * channel-info result (a Channel plus its raw member list) reaches the listener's onLoaded
 * unchanged. Instances come only from the static wrap, since the constructor is private.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;
import de.weldetia.stashcat_api.model.channel.Channel;

import java.util.ArrayList;

final class ChannelListDelegate implements ChannelApi.ChannelInfoCallback {
    private final ChannelCallbacks.ChannelMembersListener listener;

    private ChannelListDelegate(ChannelCallbacks.ChannelMembersListener listener) {
        this.listener = listener;
    }

    static ChannelApi.ChannelInfoCallback wrap(ChannelCallbacks.ChannelMembersListener listener) {
        return new ChannelListDelegate(listener);
    }

    @Override
    public void onResult(Channel channel, ArrayList channel_members_list) {
        listener.onLoaded(channel, channel_members_list);
    }
}
