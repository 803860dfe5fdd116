/*
 * Adapts a ChannelCallbacks.FileListListener to ChannelApi.FilesCallback; wrap creates the
 * adapter, and onResult forwards the received raw list straight to the listener's onLoaded.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat_api.endpoints.ChannelApi;

import java.util.ArrayList;

final class ListDelegate implements ChannelApi.FilesCallback {
    private final ChannelCallbacks.FileListListener listener;

    private ListDelegate(ChannelCallbacks.FileListListener listener) {
        this.listener = listener;
    }

    static ChannelApi.FilesCallback wrap(ChannelCallbacks.FileListListener listener) {
        return new ListDelegate(listener);
    }

    @Override
    public void onResult(ArrayList chats) {
        listener.onLoaded(chats);
    }
}
