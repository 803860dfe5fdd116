package de.weldetia.stashcat_api.request.invite;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

/**
 * Identifies one notification by its id. buildParams adds it to the base parameter map under
 * notification_id as a decimal string.
 */
public class NotificationIdRequest extends BaseRequest{
    private long notificationId;

    public NotificationIdRequest(long notificationId) {
        super();
        this.notificationId = notificationId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        // The long is turned into decimal text, so 8 becomes "8".
        params.put("notification_id", notificationId + "");
        return params;
    }
}
