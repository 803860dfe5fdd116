/*
 * Builds the parameters for a paged message search within one conversation. All values are fixed
 * at construction, and buildParams sends all four keys on every call.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class MessageSearchRequest extends BaseRequest {
    private final long conversationId;
    private final int limit;
    private final int offset;
    private final String searchTerm;

    /**
     * limit and offset are stored without checks and sent as decimal strings, for example 20 and
     * 40 become "20" and "40".
     */
    public MessageSearchRequest(long conversationId, int limit, int offset) {
        this.conversationId = conversationId;
        this.limit = limit;
        this.offset = offset;
        searchTerm = "";
    }

    /**
     * Because every field is final, repeated calls produce the same keys and values.
     */
    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();

        params.put("conversation_id", conversationId + "");
        params.put("limit", limit + "");
        params.put("offset", offset + "");
        params.put("searchTerm", searchTerm);

        return params;
    }
}
