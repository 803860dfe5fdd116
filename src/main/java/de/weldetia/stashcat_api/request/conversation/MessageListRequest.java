/*
 * Builds the parameters for paging through the messages of a channel or a conversation. The
 * constructor fixes the source and the target id, and the setters adjust limit, offset, timestamps
 * and preview before buildParams turns them into strings. The source decides which id key is sent.
 * Timestamps are sent in whole seconds, with an empty value when unset.
 */
package de.weldetia.stashcat_api.request.conversation;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Date;
import java.util.Map;

public class MessageListRequest extends BaseRequest {
    private RecipientType source;
    private long targetId;

    /**
     * Defaults to 100 messages starting at offset 0.
     */
    private int limit = 100;
    private int offset = 0;
    private @Nullable Date beforeTimestamp = null;
    private @Nullable Date timestamp = null;

    private boolean preview = false;
    private String keyword;

    public MessageListRequest(RecipientType source, long targetId) {
        this.source = source;
        this.targetId = targetId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        // source must not be null, or getText() throws a NullPointerException.
        params.put("source", source.getText());
        // Only Channel and Conversation add an id key; any other RecipientType sends source with
        // no id.
        switch (source) {
            case Channel:
                params.put("channel_id", targetId + "");
                break;
            case Conversation:
                params.put("conversation_id", targetId + "");
                break;
        }

        if (timestamp != null) {
            // Milliseconds are divided by 1000 and truncated, so 1500 ms is sent as "1".
            params.put("timestamp", (timestamp.getTime() / 1000L) + "");
        } else {
            // The key is always present, even with no timestamp set.
            params.put("timestamp", "");
        }

        if (beforeTimestamp != null) {
            params.put("before_timestamp", (beforeTimestamp.getTime() / 1000L) + "");
        } else {
            params.put("before_timestamp", "");
        }

        // The boolean is sent as "1" or "0".
        params.put("preview", preview?"1":"0");

        params.put("limit", limit + "");
        params.put("offset", offset + "");
        return params;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Passing null clears the bound, and buildParams then sends an empty before_timestamp.
     */
    public void setBeforeTimestamp(@Nullable Date beforeTimestamp) {
        this.beforeTimestamp = beforeTimestamp;
    }

    public RecipientType getSource() {
        return source;
    }

    public void setTimestamp(@Nullable Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public long getTargetId() {
        return targetId;
    }

    public String getKeyword() {
        return keyword;
    }
}
