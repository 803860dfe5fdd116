/*
 * Receives the FileShare from FileApi.createShare and passes it to a CloudItemListener's onLoaded.
 * FileRequests.setFileTag builds it and sends failures to onEmpty through its own lambda.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.CloudCallbacks;
import de.weldetia.stashcat_api.endpoints.FileApi;
import de.weldetia.stashcat_api.model.cloud.FileShare;

final class CreateShareAdapter implements FileApi.OnShareListener {
    private final CloudCallbacks.CloudItemListener callback;

    private CreateShareAdapter(CloudCallbacks.CloudItemListener callback) {
        this.callback = callback;
    }

    static FileApi.OnShareListener create(CloudCallbacks.CloudItemListener callback) {
        return new CreateShareAdapter(callback);
    }

    @Override
    public void onResult(FileShare c) {
        callback.onLoaded(c);
    }
}
