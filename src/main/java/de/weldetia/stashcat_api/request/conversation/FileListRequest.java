/*
 * Builds the parameters for a paged file listing. limit, offset and archive are always sent as
 * decimal strings, with defaults of 100, 0 and 0. skipUserObjects is added only when it is set,
 * and setLimit changes the page size before buildParams runs.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Date;
import java.util.Map;

public class FileListRequest extends BaseRequest {
    private Date timestamp;
    /**
     * Default page size, used unless setLimit overrides it.
     */
    private int limit = 100;
    private int offset = 0;
    private int archive = 0;
    private boolean skipUserObjects = false;

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();

        params.put("limit", limit + "");
        params.put("offset", offset + "");
        params.put("archive", archive + "");

        if (timestamp != null) {
            params.put("timestamp", timestamp.getTime() + "");
        }

        if (skipUserObjects) {
            // param mit dem Wert eins wird nur gesetzt, wenn er auch benötigt wird
            params.put("skipUserObjects", "1");
        }

        return params;
    }

    /**
     * The new value is used on the next buildParams call, and no range check is done.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * When false, the skipUserObjects key is left out entirely rather than sent as "0".
     */
    public void setSkipUserObjects(boolean skipUserObjects) {
        this.skipUserObjects = skipUserObjects;
    }
}
