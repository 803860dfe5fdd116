/*
 * Reads a file share record from a JSON response into fields set only by the constructor, and
 * isShared tells whether any share data was found.
 */
package de.weldetia.stashcat_api.model.cloud;

import java.util.Date;

import org.json.JSONObject;

public class FileShare {
    private boolean shared;
    private long    id;
    private Date    created;
    private long    fileId, folderId;
    private String  status;
    private String  key;
    private String  url;
    private boolean protectedShare;

    public FileShare(JSONObject jsonObject) {
        JSONObject shareObject = jsonObject.optJSONObject("share");
        if (shareObject != null && shareObject.length() != 0) {
            // Some responses nest the share one level deeper, so an inner "share" object replaces
            // the outer one when present.
            if (shareObject.optJSONObject("share") != null) {
                shareObject = shareObject.optJSONObject("share");
            }
            shared = true;
            id = shareObject.optLong("id");
            long created2 = shareObject.optLong("created", -1);
            // Created comes in seconds and Date takes milliseconds, so 1500000000 becomes
            // 1500000000000; a missing field gives -1 and so a null date.
            created = (created2 != -1) ? new Date(created2 * 1000) : null;
            fileId = shareObject.optLong("file_id");
            folderId = shareObject.optLong("folder_id");
            status = shareObject.optString("status");
            key = shareObject.optString("key");
            url = shareObject.optString("url");
            protectedShare = shareObject.optBoolean("protected");
        } else {
            // With a missing or empty share object all other fields keep their defaults: null
            // strings and date, zero ids, false.
            shared = false;
        }
    }

    public Date getCreated() {
        return created;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isProtected() {
        return protectedShare;
    }
}
