/*
 * Adds a context type and its id to the base request parameters.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.request.base.BaseRequest;

public class TypeParams extends BaseRequest {

    private ContextType itemType;
    private long typeId;

    public TypeParams(ContextType itemType, long typeId) {
        this.itemType = itemType;
        this.typeId = typeId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        // The type is sent as ContextType.getText(), and the id as decimal text, e.g. 4 becomes
        // "4".
        map.put("type", itemType.getText());
        map.put("type_id", "" + typeId);
        return map;
    }
}
