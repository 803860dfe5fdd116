/*
 * Hands the FileShare from a reactivateShare call to CloudItemUpdateListener.onLoaded. It
 * implements the same OnShareListener as the other share adapters and differs only in the listener
 * type it forwards to, which is the type FileRequests.setFileLocked takes.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.CloudCallbacks;
import de.weldetia.stashcat_api.endpoints.FileApi;
import de.weldetia.stashcat_api.model.cloud.FileShare;

final class ReactivateShareAdapter implements FileApi.OnShareListener {
    private final CloudCallbacks.CloudItemUpdateListener callback;

    private ReactivateShareAdapter(CloudCallbacks.CloudItemUpdateListener callback) {
        this.callback = callback;
    }

    static FileApi.OnShareListener create(CloudCallbacks.CloudItemUpdateListener callback) {
        return new ReactivateShareAdapter(callback);
    }

    @Override
    public void onResult(FileShare c) {
        callback.onLoaded(c);
    }
}
