/*
 * Represents one cloud file or folder, built from a server JSON object, copied from another File,
 * or restored from a Parcel, and written back to a Parcel in exactly the order the Parcel
 * constructor reads. Download and preview links are built on the API host from ApiSettings,
 * carrying the session key and device id. Change detection (differsFrom, reached through
 * hasChanged) compares only the fields the server reports. Equality and hashing rest on the id
 * alone. When a fresh server copy replaces an old one, copyLocalData keeps the device-only fields.
 */
package de.weldetia.stashcat_api.model.cloud;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.f.ResultStatus;

import java.io.Serializable;
import java.util.Date;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * A file or folder of the cloud. The JSON keys are the column names of the app's file table,
 * except "id"; times arrive in seconds and the size in KiB. Last download, last refresh and the
 * local id are kept on the device only.
 */
public class File extends BaseEntity<File> implements Parcelable, Serializable {

    /**
     * Android finds this CREATOR by reflection to rebuild parcelled files; createFromParcel hands
     * the Parcel to the protected constructor.
     */
    public static final Creator<File> CREATOR = new Creator<File>() {
        @Override
        public File createFromParcel(Parcel in) {
            return new File(in);
        }

        @Override
        public File[] newArray(int size) {
            return new File[size];
        }
    };

    /**
     * These defaults remain whenever the JSON is null or lacks a key, and for the no-argument
     * constructor, so the string fields start as "" rather than null.
     */
    private String name = "";
    private String extension = "";
    private String mime = "";
    private String md5 = "";
    /**
     * -1 marks an unknown owner; the JSON constructor uses the same -1 when "owner_id" is missing.
     */
    private long ownerId = -1;
    @NonNull
    private ContextType type = ContextType.UNKNOWN;
    private long typeId = -1;
    private long parentId = 0;
    private boolean folder = false;
    /**
     * It is never null by default, because differsFrom calls toLetters on both files' permissions.
     */
    @NonNull
    private Permission permission = new Permission("");
    // KiB
    private long size = 0;
    private String sizeString = "";
    @NonNull
    private ResultStatus status = ResultStatus.OK;
    private long timesDownloaded = 0;
    @Nullable
    private Date uploadedTime;
    @Nullable
    private Date changeTime;
    @Nullable
    private Date childrenChangeTime;
    private boolean deleted = false;
    // path of the preview rendition on the API host, "" when there is none
    private String preview = "";
    private String previewBase64 = "";
    private String key = "";
    private long senderId = -1;
    // download URL set for files that are not in the cloud (company logos, profile images)
    private String url = "";
    @Nullable
    private Date lastDownload;
    @Nullable
    private Date lastRefresh;
    @Nullable
    private String tmpId;
    private int localId;

    public File() {
    }

    /**
     * When json is null the constructor returns right after super(json), so every field keeps its
     * initial value.
     */
    public File(@Nullable JSONObject json) {
        super(json);
        if (json == null) {
            return;
        }
        // A missing "id" leaves -1, and equals treats all such files as the same file.
        id = json.optLong("id", -1);
        name = json.optString("name", "");
        extension = json.optString("ext", "");
        mime = json.optString("mime", "");
        md5 = json.optString("md5", "");
        ownerId = json.optLong("owner_id", -1);
        // The key is checked first so that an absent "type" keeps UNKNOWN instead of passing a
        // null or empty key to findByKey.
        if (json.has("type")) {
            type = ContextType.findByKey(json.optString("type"));
        }
        typeId = json.optLong("type_id", -1);
        parentId = json.optLong("parent_id", 0);
        // optFlag accepts either form: a value of 1 gives true, 0 gives false, a JSON true gives
        // true, and a missing key gives false.
        folder = optFlag(json, "is_folder");
        permission = new Permission(json.optString("permission", ""));
        size = json.optLong("size", 0);
        sizeString = json.optString("size_string", "");
        if (json.has("status")) {
            status = ResultStatus.findByKey(json.optString("status"));
        }
        timesDownloaded = json.optLong("times_downloaded", 0);
        // Each time is given in seconds, so 1500000000 becomes a Date at 1500000000000 ms; a
        // missing key gives null.
        uploadedTime = optDate(json, "uploaded_time");
        changeTime = optDate(json, "change_time");
        childrenChangeTime = optDate(json, "children_change_time");
        deleted = optFlag(json, "deleted");
        preview = json.optString("preview", "");
        previewBase64 = json.optString("preview_base64", "");
        key = json.optString("key", "");
        senderId = json.optLong("sender_id", -1);
    }

    /**
     * Files listed in a folder of a chat or user carry the type and type id of the request.
     */
    public File(@Nullable JSONObject json, ContextType type, long typeId) {
        // this(json) runs first, and then the request's context replaces any "type" or "type_id"
        // the JSON carried, even when json is null.
        this(json);
        this.type = type;
        this.typeId = typeId;
    }

    /**
     * The copy is shallow: assignment shares the same Permission and Date objects with other, so
     * changing one of those objects affects both files.
     */
    public File(File other) {
        id = other.id;
        createdDate = other.createdDate;
        name = other.name;
        extension = other.extension;
        mime = other.mime;
        md5 = other.md5;
        ownerId = other.ownerId;
        type = other.type;
        typeId = other.typeId;
        parentId = other.parentId;
        folder = other.folder;
        permission = other.permission;
        size = other.size;
        sizeString = other.sizeString;
        status = other.status;
        timesDownloaded = other.timesDownloaded;
        uploadedTime = other.uploadedTime;
        changeTime = other.changeTime;
        childrenChangeTime = other.childrenChangeTime;
        deleted = other.deleted;
        preview = other.preview;
        previewBase64 = other.previewBase64;
        key = other.key;
        senderId = other.senderId;
        url = other.url;
        lastDownload = other.lastDownload;
        lastRefresh = other.lastRefresh;
        tmpId = other.tmpId;
        localId = other.localId;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a new field must be added
     * at the same position in both methods.
     */
    protected File(Parcel in) {
        id = in.readLong();
        name = in.readString();
        extension = in.readString();
        mime = in.readString();
        md5 = in.readString();
        ownerId = in.readLong();
        // Enums travel as ordinals, so reordering the constants of ContextType or ResultStatus
        // changes what an existing parcel decodes to.
        type = ContextType.values()[in.readInt()];
        typeId = in.readLong();
        parentId = in.readLong();
        folder = in.readByte() != 0;
        permission = in.readParcelable(Permission.class.getClassLoader());
        size = in.readLong();
        sizeString = in.readString();
        status = ResultStatus.values()[in.readInt()];
        timesDownloaded = in.readLong();
        // readDate turns the -1 marker that writeDate stores back into null.
        uploadedTime = readDate(in);
        changeTime = readDate(in);
        childrenChangeTime = readDate(in);
        deleted = in.readByte() != 0;
        preview = in.readString();
        previewBase64 = in.readString();
        key = in.readString();
        senderId = in.readLong();
        url = in.readString();
        lastDownload = readDate(in);
        lastRefresh = readDate(in);
        tmpId = in.readString();
        localId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(extension);
        dest.writeString(mime);
        dest.writeString(md5);
        dest.writeLong(ownerId);
        // The ordinal is written here, and the Parcel constructor uses it to index values().
        dest.writeInt(type.ordinal());
        dest.writeLong(typeId);
        dest.writeLong(parentId);
        dest.writeByte((byte) (folder ? 1 : 0));
        dest.writeParcelable(permission, flags);
        dest.writeLong(size);
        dest.writeString(sizeString);
        dest.writeInt(status.ordinal());
        dest.writeLong(timesDownloaded);
        writeDate(dest, uploadedTime);
        writeDate(dest, changeTime);
        writeDate(dest, childrenChangeTime);
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeString(preview);
        dest.writeString(previewBase64);
        dest.writeString(key);
        dest.writeLong(senderId);
        dest.writeString(url);
        writeDate(dest, lastDownload);
        writeDate(dest, lastRefresh);
        dest.writeString(tmpId);
        dest.writeInt(localId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null date is stored as -1, so a Date whose time is exactly -1 ms would come back as null.
     */
    private static void writeDate(Parcel dest, @Nullable Date date) {
        dest.writeLong(date != null ? date.getTime() : -1);
    }

    @Nullable
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time != -1 ? new Date(time) : null;
    }

    /**
     * Accepts true/false as well as 1/0.
     */
    private static boolean optFlag(JSONObject json, String name) {
        // opt returns the raw value, which lets a numeric flag be told apart from a boolean one.
        Object value = json.opt(name);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // This branch handles non-numeric values; org.json's optBoolean reads a Boolean or the
        // string "true", and gives false for anything else.
        return json.optBoolean(name);
    }

    /**
     * Seconds to a date; a missing value or -1 gives null.
     */
    @Nullable
    private static Date optDate(JSONObject json, String name) {
        // Seconds are multiplied by 1000 because Date takes milliseconds, so 1700000000 becomes
        // 1700000000000.
        long seconds = json.optLong(name, -1);
        return seconds != -1 ? new Date(seconds * 1000) : null;
    }

    /**
     * Adds the session to a URL on the API host; "" when the host does not form a URL.
     */
    private static String authorizedUrl(String path, String idParam) {
        // HttpUrl.parse returns null when the host and path do not form a valid URL, and that case
        // yields "".
        HttpUrl base = HttpUrl.parse("https://" + ApiSettings.getApiHost() + path);
        if (base == null) {
            return "";
        }
        HttpUrl.Builder builder = base.newBuilder();
        // Only download links carry an id; preview paths pass null here.
        if (idParam != null) {
            builder.addQueryParameter("id", idParam);
        }
        return builder.addQueryParameter("client_key", ApiSettings.getSessionKey())
                .addQueryParameter("device_id", ApiSettings.getDeviceId())
                .build()
                .toString();
    }

    public String getDownloadUrl() {
        // A non-empty url set through setUrl takes precedence over the API download link.
        if (url != null && !url.isEmpty()) {
            return url;
        }
        return authorizedUrl("/file/download", Long.toString(id));
    }

    /**
     * The preview rendition of the file, "" when the server names none.
     */
    public String getAlternateUrl() {
        if (preview == null || preview.isEmpty()) {
            return "";
        }
        // The server's preview value is appended directly after the host as the path.
        return authorizedUrl(preview, null);
    }

    /**
     * The small inline thumbnail as a data URL, "" when there is none.
     */
    public String getPreviewUrl() {
        if (previewBase64 == null || previewBase64.isEmpty()) {
            return "";
        }
        // The prefix always declares JPEG, whatever format the server's thumbnail bytes are in.
        return "data:image/jpeg;base64," + previewBase64;
    }

    /**
     * Keeps what only the device knows about the file when a fresh copy from the server replaces
     * the old one; a null old file changes nothing.
     */
    public void copyLocalData(@Nullable File old) {
        // Only lastDownload, lastRefresh and localId are carried over; tmpId and url keep this
        // object's values.
        if (old != null) {
            lastDownload = old.lastDownload;
            lastRefresh = old.lastRefresh;
            localId = old.localId;
        }
    }

    @Override
    public boolean hasChanged(File file) {
        // hasChanged simply delegates to differsFrom, so both methods give the same answer.
        return differsFrom(file);
    }

    /**
     * Compares what the server reports about the file; local data is not compared.
     */
    public boolean differsFrom(File file) {
        // A null file always counts as changed. Permissions are compared by their letters, while
        // sizeString, senderId, url and the device-only fields are not compared at all.
        return file == null
                || id != file.id
                || !sameText(name, file.name)
                || !sameText(extension, file.extension)
                || !sameText(mime, file.mime)
                || !sameText(md5, file.md5)
                || ownerId != file.ownerId
                || type != file.type
                || typeId != file.typeId
                || parentId != file.parentId
                || folder != file.folder
                || !permission.toLetters().equals(file.permission.toLetters())
                || size != file.size
                || status != file.status
                || timesDownloaded != file.timesDownloaded
                || !sameDate(uploadedTime, file.uploadedTime)
                || !sameDate(changeTime, file.changeTime)
                || !sameDate(childrenChangeTime, file.childrenChangeTime)
                || deleted != file.deleted
                || !sameText(preview, file.preview)
                || !sameText(previewBase64, file.previewBase64)
                || !sameText(key, file.key);
    }

    private static boolean sameText(@Nullable String a, @Nullable String b) {
        // sameText compares null-safely: two nulls count as equal, and a null never equals a
        // non-null.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean sameDate(@Nullable Date a, @Nullable Date b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * isSameAs compares ids like equals, but is typed to File and returns false for null.
     */
    public boolean isSameAs(File file) {
        return file != null && id == file.id;
    }

    /**
     * Folders first, then by name ignoring case, then by id.
     */
    public int compareWith(File file) {
        // Folders sort before files, so a folder named "b" comes ahead of a file named "a"; the
        // argument must not be null.
        if (folder != file.folder) {
            return folder ? -1 : 1;
        }
        // Names that differ only in case, such as "Doc" and "doc", fall through to the id, which
        // keeps the order stable and total.
        int byName = name.compareToIgnoreCase(file.name);
        return byName != 0 ? byName : Long.compare(id, file.id);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the id alone, so two snapshots of one file with different contents are
        // equal; differsFrom is the way to detect a change.
        return obj instanceof File && ((File) obj).id == id;
    }

    @Override
    public int hashCode() {
        // The hash is derived from the id only, which keeps it consistent with equals.
        return Long.valueOf(id).hashCode();
    }

    /**
     * The name without ".extension".
     */
    public String getBaseName() {
        // The suffix check ignores case but the cut uses lengths: "Report.PDF" with extension
        // "pdf" gives "Report", while "Report" with extension "pdf" is returned unchanged.
        if (hasExtension() && name.toLowerCase().endsWith("." + extension.toLowerCase())) {
            return name.substring(0, name.length() - extension.length() - 1);
        }
        return name;
    }

    public boolean hasExtension() {
        return extension != null && !extension.isEmpty();
    }

    /**
     * The extension, or the MIME type when there is no extension.
     */
    public String getTypeLabel() {
        // A file with extension "pdf" shows "pdf"; one with no extension and mime "text/plain"
        // shows "text/plain".
        return hasExtension() ? extension : mime;
    }

    /**
     * The size text of the server, or the size in KB when it sent none.
     */
    public String getFormattedSize() {
        if (sizeString != null && !sizeString.isEmpty()) {
            return sizeString;
        }
        // The size is held in KiB, so when the server sends no size text a size of 2048 is shown
        // as "2048 KB".
        return size + " KB";
    }

    public void setId(String id) {
        // The id string is parsed as a decimal long, and a non-numeric string throws
        // NumberFormatException.
        this.id = Long.parseLong(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    @NonNull
    public ContextType getType() {
        return type;
    }

    public void setType(@NonNull ContextType type) {
        this.type = type;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    @NonNull
    public Permission getPermission() {
        return permission;
    }

    public void setPermission(@NonNull Permission permission) {
        this.permission = permission;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSizeString() {
        return sizeString;
    }

    public void setSizeString(String sizeString) {
        this.sizeString = sizeString;
    }

    @NonNull
    public ResultStatus getStatus() {
        return status;
    }

    public void setStatus(@NonNull ResultStatus status) {
        this.status = status;
    }

    public long getTimesDownloaded() {
        return timesDownloaded;
    }

    public void setTimesDownloaded(long timesDownloaded) {
        this.timesDownloaded = timesDownloaded;
    }

    @Nullable
    public Date getUploadedTime() {
        return uploadedTime;
    }

    public void setUploadedTime(@Nullable Date uploadedTime) {
        this.uploadedTime = uploadedTime;
    }

    /**
     * setUploadDate writes the same field as setUploadedTime.
     */
    public void setUploadDate(@Nullable Date uploadDate) {
        this.uploadedTime = uploadDate;
    }

    @Nullable
    public Date getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(@Nullable Date changeTime) {
        this.changeTime = changeTime;
    }

    @Nullable
    public Date getChildrenChangeTime() {
        return childrenChangeTime;
    }

    public void setChildrenChangeTime(@Nullable Date childrenChangeTime) {
        this.childrenChangeTime = childrenChangeTime;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getPreviewBase64() {
        return previewBase64;
    }

    public void setPreviewBase64(String previewBase64) {
        this.previewBase64 = previewBase64;
    }

    public String getKey() {
        return key;
    }

    public long getSenderId() {
        return senderId;
    }

    /**
     * Once url is non-empty, getDownloadUrl returns it as-is, without the session parameters.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Nullable
    public Date getLastDownload() {
        return lastDownload;
    }

    public void setLastDownload(@Nullable Date lastDownload) {
        this.lastDownload = lastDownload;
    }

    @Nullable
    public Date getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(@Nullable Date lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    @Nullable
    public String getTmpId() {
        return tmpId;
    }

    /**
     * localId is known only on the device; copyLocalData carries it over to a fresh server copy.
     */
    public void setLocalId(int localId) {
        this.localId = localId;
    }
}
