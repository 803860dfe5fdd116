/*
 * Adds the parameters that create a folder: the parent id, the new name and the context type and
 * id it belongs to.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.request.base.BaseRequest;

public class FolderCreateParams extends BaseRequest {

    private long parentId;
    private String folderName;
    private ContextType itemType;
    private long typeId;

    public FolderCreateParams(long fileId, String name, ContextType itemType, long typeId) {
        // The first constructor argument is stored as the parent folder's id.
        this.parentId = fileId;
        this.folderName = name;
        this.itemType = itemType;
        this.typeId = typeId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        map.put("parent_id", "" + parentId);
        map.put("folder_name", folderName);
        // The type is sent as ContextType.getText(); itemType must be non-null.
        map.put("type", itemType.getText());
        map.put("type_id", "" + typeId);
        return map;
    }
}
