/*
 * Adapts a ChannelCallbacks.ChannelListListener to ChannelApi.ChannelListCallback: the static wrap
 * creates the adapter, and onResult hands the fetched raw ArrayList of channels straight to the
 * listener's onLoaded.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;

import java.util.ArrayList;

final class ItemListDelegate implements ChannelApi.ChannelListCallback {
    private final ChannelCallbacks.ChannelListListener listener;

    private ItemListDelegate(ChannelCallbacks.ChannelListListener listener) {
        this.listener = listener;
    }

    static ChannelApi.ChannelListCallback wrap(ChannelCallbacks.ChannelListListener listener) {
        return new ItemListDelegate(listener);
    }

    @Override
    public void onResult(ArrayList fetchedChannelList) {
        listener.onLoaded(fetchedChannelList);
    }
}
