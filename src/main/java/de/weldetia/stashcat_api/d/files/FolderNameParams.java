/*
 * Adds a folder id and a name to the base request parameters.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class FolderNameParams extends BaseRequest {

    private long folderId;
    private String name;

    public FolderNameParams(long folderId, String name) {
        this.folderId = folderId;
        this.name = name;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        map.put("folder_id", "" + folderId);
        // The name goes in unchanged; a null name is passed on as a null value.
        map.put("name", name);
        return map;
    }

}
