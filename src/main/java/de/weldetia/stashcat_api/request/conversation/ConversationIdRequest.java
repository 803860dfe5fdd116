/*
 * Identifies one conversation by its numeric id. buildParams adds the id to the base parameter map
 * under conversation_id as a decimal string.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class ConversationIdRequest extends BaseRequest{
    private long conversationId;

    public ConversationIdRequest(long id) {
        super();
        conversationId = id;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        // A long id of 42 is sent as the string "42".
        params.put("conversation_id", conversationId + "");
        return params;
    }
}
