/*
 * Carries a conversation id and a new name. buildParams writes both on top of the base parameter
 * map, the id as a decimal string and the name as given.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class ConversationNameRequest extends BaseRequest{
    private long conversationId;
    private String name;

    /**
     * Both values are stored without checks, and nothing is sent until buildParams is called.
     */
    public ConversationNameRequest(long id, String name) {
        super();
        this.conversationId = id;
        this.name = name;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        params.put("conversation_id", conversationId + "");
        params.put("name", name);
        return params;
    }
}
