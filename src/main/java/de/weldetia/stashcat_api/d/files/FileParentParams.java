/*
 * Adds a file id and the id of its parent folder, both as decimal text, to the base request
 * parameters.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class FileParentParams extends BaseRequest {

    private long fileId;
    private long parentId;

    /**
     * The file comes first and the parent second; swapping the arguments swaps the two values that
     * are sent.
     */
    public FileParentParams(long fileId, long parentId) {
        this.fileId = fileId;
        this.parentId = parentId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        map.put("file_id", "" + fileId);
        map.put("parent_id", "" + parentId);
        return map;
    }
}
