package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.UserCallbacks;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.request.group.CompanyTypeRequest;
import de.weldetia.stashcat_api.request.group.GroupNameRequest;

public class ChatRequests extends BaseRequest {
    /**
     * A null params or listener skips the request silently. On error, onEmpty runs before
     * ComponentUtils.handleApiError receives the error, the reverse of ApiRequests.
     */
    public static void requestGroups(CompanyTypeRequest params, UserCallbacks.UserListListener listener) {
        if (params != null && listener != null) {
            api.getSearchApi().getCompanyGroups(params, GroupListAdapter.create(listener), e -> {
                listener.onEmpty();
                ComponentUtils.handleApiError(e);
            });
        }
    }

    /**
     * Same null guard and error order as requestGroups. A single group result is delivered
     * through GroupAdapter.
     */
    public static void requestFirst(GroupNameRequest params, UserCallbacks.UserListener listener) {
        if (params != null && listener != null) {
            api.getSearchApi().getGroupInfo(params, GroupAdapter.create(listener), e -> {
                listener.onEmpty();
                ComponentUtils.handleApiError(e);
            });
        }
    }
}
