/*
 * Passes the FileShare from a FileApi share lookup to a CloudItemResultListener's onItemLoaded.
 * FileRequests.setFileShared pairs it with an error lambda that calls onDetailLoaded, so success
 * and failure reach different listener methods.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.CloudCallbacks;
import de.weldetia.stashcat_api.endpoints.FileApi;
import de.weldetia.stashcat_api.model.cloud.FileShare;

final class GetShareAdapter implements FileApi.OnShareListener {
    private final CloudCallbacks.CloudItemResultListener callback;

    private GetShareAdapter(CloudCallbacks.CloudItemResultListener callback) {
        this.callback = callback;
    }

    static FileApi.OnShareListener create(CloudCallbacks.CloudItemResultListener callback) {
        return new GetShareAdapter(callback);
    }

    @Override
    public void onResult(FileShare c) {
        callback.onItemLoaded(c);
    }
}
