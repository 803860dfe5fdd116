/*
 * Holds what a file upload needs: the target context and id, the name, the size and the content as
 * an InputStream. It does not override buildParams. Callers read the fields through the getters,
 * and the client id and secret come from ApiSettings at the moment they are asked for. One
 * constructor takes an open stream and a folder; the other takes a byte array and a modified time.
 */
package de.weldetia.stashcat_api.d.files;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.request.base.BaseRequest;

public class FileUploadParams extends BaseRequest {

    private ContextType itemType;
    private long typeId;
    private String name;
    private long modifiedAt;
    private long folderId;
    private byte[] data;
    @Nullable
    private File file = null;
    @NonNull
    private InputStream stream;
    private long size;

    /**
     * Stream form: getData returns null, and the caller owns the stream. The file goes into the
     * folder folderId (0 is the root); size is in bytes.
     */
    public FileUploadParams(ContextType itemType, long typeId, @NonNull InputStream stream, String filename, long folderId, long size) {
        this.itemType = itemType;
        this.typeId = typeId;
        name = filename;
        this.folderId = folderId;
        this.stream = stream;
        this.size = size;
        // A size of 0 is replaced by stream.available(), which counts only the bytes readable
        // without blocking. If that call fails, the size stays 0.
        if (this.size == 0) try {
            this.size = stream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte form: folderId stays 0, and data must not be null, because it is wrapped and measured
     * here.
     */
    public FileUploadParams(ContextType type, long typeId, byte[] data, String filename, long modified_at) {
        itemType = type;
        this.typeId = typeId;
        modifiedAt = modified_at;
        this.data = data;
        this.name = filename;
        // The stream reads from data directly, and its size is data.length, e.g. 1024 for a 1 KiB
        // array.
        this.stream = new ByteArrayInputStream(data);
        this.size = data.length;
    }

    /**
     * Returns the session key, read at each call.
     */
    public String getClientId() {
        return ApiSettings.getSessionKey();
    }

    /**
     * Returns the device id, read at each call.
     */
    public String getClientSecret() {
        return ApiSettings.getDeviceId();
    }

    public ContextType getType() {
        return itemType;
    }

    public long getTypeId() {
        return typeId;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public long getFolderId() {
        return folderId;
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    /**
     * The same stream object is returned on every call, so bytes read by one caller are no longer
     * there for the next.
     */
    @NonNull
    public InputStream getStream() {
        return stream;
    }

    public long getSize() {
        return size;
    }
}
