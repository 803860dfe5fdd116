/*
 * Lists company users from a given offset through the user API, and results reach the listener via
 * UserListAdapter. A null params or listener skips the call. On error, onEmpty runs before
 * ComponentUtils.handleApiError.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.MemberCallbacks;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.request.company.CompanyRequest;

public class SearchRequests extends BaseRequest {
    public static void search(CompanyRequest params, long offset, MemberCallbacks.MemberListCallback listener) {
        if (params != null && listener != null) {
            api.getUserApi().listUsers(params, offset, UserListAdapter.create(listener),
                    e -> {
                        listener.onEmpty();
                        ComponentUtils.handleApiError(e);
                    });
        }
    }
}
