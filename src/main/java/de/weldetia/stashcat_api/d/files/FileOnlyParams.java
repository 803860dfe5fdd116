/*
 * Adds one file id, as decimal text, to the base request parameters.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class FileOnlyParams extends BaseRequest {

    private long fileId;

    public FileOnlyParams(long fileId) {
        this.fileId = fileId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        // For example, a fileId of 9 is sent as file_id = "9".
        map.put("file_id", "" + fileId);
        return map;
    }
}
