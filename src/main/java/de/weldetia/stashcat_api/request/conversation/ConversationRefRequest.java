/*
 * Refers to a conversation by its id. buildParams adds the id to the base parameter map as the
 * decimal string under conversation_id.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class ConversationRefRequest extends BaseRequest {

    private long conversationId;

    public ConversationRefRequest(long _conversationId) {
        super();
        conversationId = _conversationId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        // The long id becomes its decimal text, for example 7 becomes "7".
        params.put("conversation_id", conversationId + "");
        return params;
    }
}
