/*
 * Forwards the FileShare from a revokeShare call to CloudItemLoadListener.onLoaded.
 * FileRequests.setFileStarred creates it, and errors go to that method's separate lambda rather
 * than through this adapter.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.CloudCallbacks;
import de.weldetia.stashcat_api.endpoints.FileApi;
import de.weldetia.stashcat_api.model.cloud.FileShare;

final class RevokeShareAdapter implements FileApi.OnShareListener {
    private final CloudCallbacks.CloudItemLoadListener callback;

    private RevokeShareAdapter(CloudCallbacks.CloudItemLoadListener callback) {
        this.callback = callback;
    }

    static FileApi.OnShareListener create(CloudCallbacks.CloudItemLoadListener callback) {
        return new RevokeShareAdapter(callback);
    }

    @Override
    public void onResult(FileShare c) {
        callback.onLoaded(c);
    }
}
