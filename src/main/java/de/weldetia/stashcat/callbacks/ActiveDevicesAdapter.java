/*
 * Forwards the device list from an AccountApi devices result to a ListCallback's onLoaded
 * unchanged; RequestHelper.submitAction builds it through create and handles failures in its own
 * lambda, which calls onEmpty.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.ListCallbacks;
import de.weldetia.stashcat_api.endpoints.AccountApi;

import java.util.ArrayList;

final class ActiveDevicesAdapter implements AccountApi.OnDevicesListener {

    private final ListCallbacks.ListCallback callback;

    private ActiveDevicesAdapter(ListCallbacks.ListCallback callback) {
        this.callback = callback;
    }

    static AccountApi.OnDevicesListener create(ListCallbacks.ListCallback callback) {
        return new ActiveDevicesAdapter(callback);
    }

    @Override
    public void onResult(ArrayList l) {
        callback.onLoaded(l);
    }
}
