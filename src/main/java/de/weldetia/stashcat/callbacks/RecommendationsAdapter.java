/*
 * Passes the channel list from a ChannelListCallback result straight to
 * ChannelListListener.onLoaded. ApiRequests.requestAppendChannels builds it for
 * getRecommendations, and its error lambda calls onEmpty after the error handler.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;

import java.util.ArrayList;

final class RecommendationsAdapter implements ChannelApi.ChannelListCallback {
    private final ChannelCallbacks.ChannelListListener callback;

    private RecommendationsAdapter(ChannelCallbacks.ChannelListListener callback) {
        this.callback = callback;
    }

    static ChannelApi.ChannelListCallback create(ChannelCallbacks.ChannelListListener callback) {
        return new RecommendationsAdapter(callback);
    }

    @Override
    public void onResult(ArrayList list) {
        callback.onLoaded(list);
    }
}
