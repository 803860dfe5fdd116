/*
 * Passes both lists from a subscribed-channels result to ChannelsMembersListener.onLoaded in the
 * same order, list1 first. ApiRequests.requestChannels with a CompanyTimestampRequest creates it,
 * and that method's own error lambda calls onEmpty.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;

import java.util.ArrayList;

final class ListPairCallback implements ChannelApi.SubscribedChannelsCallback {
    private final ChannelCallbacks.ChannelsMembersListener callback;

    private ListPairCallback(ChannelCallbacks.ChannelsMembersListener callback) {
        this.callback = callback;
    }

    static ChannelApi.SubscribedChannelsCallback create(ChannelCallbacks.ChannelsMembersListener callback) {
        return new ListPairCallback(callback);
    }

    @Override
    public void onResult(ArrayList list1, ArrayList list2) {
        callback.onLoaded(list1, list2);
    }
}
