/*
 * Adds a folder id and its new parent id to the base request parameters.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ParentFolderParams extends BaseRequest {

    private long parentId;
    private long folderId;

    /**
     * The folder comes first and the parent second, the reverse of the order in which the fields
     * are declared.
     */
    public ParentFolderParams(long folderId, long parentId) {
        this.parentId = parentId;
        this.folderId = folderId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        map.put("parent_id", "" + parentId);
        map.put("folder_id", "" + folderId);
        return map;
    }
}
