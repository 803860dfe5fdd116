/*
 * Builds a request linking a message id and a tag id, both sent as decimal text under "message_id"
 * and "tag_id".
 */
package de.weldetia.stashcat_api.request.message;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class MessageTagRequest extends BaseRequest
{
    private final long messageId;
    private final long tagId;

    public MessageTagRequest(final long aMessageId, final long aTagId)
    {
        messageId = aMessageId;
        tagId = aTagId;
    }

    @Override public Map<String, String> buildParams()
    {
        Map<String, String> params = super.buildParams();
        params.put("message_id", messageId + "");
        params.put("tag_id", tagId + "");

        return params;
    }
}
