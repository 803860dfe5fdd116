/*
 * Adds the parameters that list one folder's contents within a context type and id. The getters
 * let the caller read back the type and id it asked for.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.request.base.BaseRequest;

public class FolderTypeParams extends BaseRequest {

    private long folderId;
    private ContextType itemType;
    private long typeId;
    private boolean folderOnly;

    public FolderTypeParams(long folderId, ContextType itemType, long typeId, boolean folderOnly) {
        this.folderId = folderId;
        this.itemType = itemType;
        this.typeId = typeId;
        this.folderOnly = folderOnly;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        map.put("folder_id", "" + folderId);
        map.put("type", itemType.getText());
        map.put("type_id", "" + typeId);
        // The flag is sent as "1" for true and "0" for false.
        map.put("folder_only", folderOnly ? "1" : "0");
        return map;
    }

    public long getTypeId() {
        return typeId;
    }

    public ContextType getType() {
        return itemType;
    }
}
