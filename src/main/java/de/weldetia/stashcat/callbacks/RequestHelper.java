/*
 * Two static helpers drive the account API's device calls through the api field from BaseRequest:
 * one deactivates a device, the other lists active devices. Both return without calling the API
 * when request or listener is null. Both run ComponentUtils.handleApiError before telling the
 * listener of a failure.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.interfaces.callbacks.ListCallbacks;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.request.user.RemoveDeviceRequest;

public class RequestHelper extends BaseRequest {

    /**
     * A true result from deactivateDevice maps to onStarted; false and an error both map to
     * onFinished.
     */
    public static void confirmAction(RemoveDeviceRequest request, BaseCallbacks.BaseStateListener listener) {
        if (request != null && listener != null) {
            api.getAccountApi().deactivateDevice(request, success -> {
                if (success) {
                    listener.onStarted();
                } else {
                    listener.onFinished();
                }
            }, e -> {
                ComponentUtils.handleApiError(e);
                listener.onFinished();
            });
        }

    }

    /**
     * The device list reaches listener.onLoaded through ActiveDevicesAdapter, and a failure ends
     * in onEmpty.
     */
    public static void submitAction(de.weldetia.stashcat_api.request.base.BaseRequest request, ListCallbacks.ListCallback listener) {
        if (request != null && listener != null) {
            api.getAccountApi().listActiveDevices(request, ActiveDevicesAdapter.create(listener), e -> {
                ComponentUtils.handleApiError(e);
                listener.onEmpty();
            });
        }
    }
}
