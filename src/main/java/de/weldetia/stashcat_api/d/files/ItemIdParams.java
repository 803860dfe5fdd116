/*
 * Sends one item id under a key picked by whether the item is a folder or a file. PasswordParams
 * builds on this map.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ItemIdParams extends BaseRequest {

    private long itemId;
    private boolean isFolder;


    public ItemIdParams(long item_id, boolean is_folder) {
        this.itemId = item_id;
        this.isFolder = is_folder;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        // For example, item 5 with isFolder true gives folder_id = "5"; with false it gives
        // file_id = "5".
        map.put(isFolder ? "folder_id" : "file_id", "" + itemId);
        return map;
    }
}
