/*
 * Builds a request naming one content item by recipient type (sent as its getText value) and id,
 * with an optional duration.
 */
package de.weldetia.stashcat_api.request.media;

import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class ContentRequest extends BaseRequest
{
    private RecipientType type;
    private long content_id;
    private int duration;

    public ContentRequest(final RecipientType aType, final long aContent_id)
    {
        type = aType;
        content_id = aContent_id;
        // -1 means no duration; buildParams sends duration only when it is above zero, so 0 is
        // left out as well.
        duration = -1;
    }

    public ContentRequest(final RecipientType aType, final long aContent_id, final int aDuration)
    {
        type = aType;
        content_id = aContent_id;
        duration = aDuration;
    }

    @Override public Map<String, String> buildParams()
    {
        Map<String, String> parms = super.buildParams();
        parms.put("type", type.getText());
        parms.put("content_id", content_id + "");

        if (duration > 0) {parms.put("duration", duration + "");}

        return parms;
    }
}
