/*
 * Adds one folder id, as decimal text, to the base request parameters.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class FolderIdParams extends BaseRequest {

    private long folderId;

    public FolderIdParams(long folderId) {
        this.folderId = folderId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        // For example, a folderId of 3 is sent as folder_id = "3".
        map.put("folder_id", "" + folderId);
        return map;
    }
}
