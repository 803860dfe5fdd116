/*
 * Adds a password to the item id map built by ItemIdParams.
 */
package de.weldetia.stashcat_api.d.files;

import java.util.Map;

public class PasswordParams extends ItemIdParams {

    private String password;

    public PasswordParams(long item_id, boolean is_folder, String password) {
        super(item_id, is_folder);
        this.password = password;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        // An empty password is stored under the empty key instead of "password", so no "password"
        // entry is written. A null password throws here.
        map.put((password.isEmpty()) ? "" : "password", password);
        return map;
    }
}
