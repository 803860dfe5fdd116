/*
 * Builds a request for a time range, optionally scoped to one channel or conversation. Start and
 * end are sent as milliseconds since the epoch under "start_time" and "end_time".
 */
package de.weldetia.stashcat_api.request.timerange;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Date;
import java.util.Map;

public class TimeRangeRequest extends BaseRequest
{
    private final Date start;
    private final Date end;
    private long targetId;
    @Nullable private RecipientType targetType;
    private String label;

    public TimeRangeRequest(final Date aStart, final Date aEnd, final long aTargetId,
                            @Nullable final RecipientType aTargetType)
    {
        start = aStart;
        end = aEnd;
        targetId = aTargetId;
        targetType = aTargetType;
    }


    @Override public Map<String, String> buildParams()
    {
        final Map<String, String> parms = super.buildParams();
        // A null type sends no target. Channel sends the id as "channel_id", and every other type
        // sends it as "conversation_id"; type Channel with id 42 gives channel_id=42.
        if (targetType != null) {
            parms.put((targetType == RecipientType.Channel) ? "channel_id" : "conversation_id",
                      targetId + "");
        }
        // Date.getTime counts milliseconds since the epoch, so a Date 1.5 seconds after it is sent
        // as "1500".
        parms.put("start_time", start.getTime() + "");
        parms.put("end_time", end.getTime() + "");
        return parms;
    }

    public String getLabel() { return label; }
}
