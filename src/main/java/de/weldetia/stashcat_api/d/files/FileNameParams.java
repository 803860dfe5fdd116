/*
 * Adds a file id and a name to the base request parameters.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class FileNameParams extends BaseRequest {

    private long fileId;
    private String name;

    public FileNameParams(long fileId, String name) {

        this.fileId = fileId;
        this.name = name;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        map.put("file_id", "" + fileId);
        // The name goes in unchanged; a null name is passed on as a null value.
        map.put("name", name);
        return map;
    }
}
