/*
 * Identifies one message by its id. buildParams adds the id to the base parameter map under
 * message_id as a decimal string.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class MessageIdRequest extends BaseRequest {

    /**
     * Final, so the id cannot change between building the request and sending it.
     */
    private final long messageId;

    public MessageIdRequest(long messageId) {
        super();
        this.messageId = messageId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        params.put("message_id", messageId + "");
        return params;
    }
}
