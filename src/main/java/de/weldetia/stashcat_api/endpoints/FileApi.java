/*
 * Wraps the file, folder and share endpoints. Each method appends a fixed path to the base URL and
 * hands the request parameters and a parsing lambda to the shared ConnectionManager. The lambda
 * passes the parsed File, FileShare, StorageInfo, list or success flag to the method's listener.
 * Uploads are the exception: each runs through a FileChunkUploadTask created per call, with
 * separate chunk error and upload callbacks and an encryption flag. Share calls build a FileShare
 * from the whole reply, while the others read one named key.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.cloud.FileShare;
import de.weldetia.stashcat_api.model.cloud.StorageInfo;
import de.weldetia.stashcat_api.network.FileChunkUploadTask;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.d.files.FileIdParams;
import de.weldetia.stashcat_api.d.files.FileNameParams;
import de.weldetia.stashcat_api.d.files.FileOnlyParams;
import de.weldetia.stashcat_api.d.files.FileParentParams;
import de.weldetia.stashcat_api.d.files.FileUploadParams;
import de.weldetia.stashcat_api.d.files.FolderCreateParams;
import de.weldetia.stashcat_api.d.files.FolderIdParams;
import de.weldetia.stashcat_api.d.files.FolderNameParams;
import de.weldetia.stashcat_api.d.files.FolderTypeParams;
import de.weldetia.stashcat_api.d.files.ItemIdParams;
import de.weldetia.stashcat_api.d.files.ParentFolderParams;
import de.weldetia.stashcat_api.d.files.PasswordParams;
import de.weldetia.stashcat_api.d.files.TypeParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileApi {
    private final ConnectionManager connectionManager;
    private final String baseUrl;

    /**
     * A null or empty base URL fails with IllegalStateException, so every path below has a host
     * prefix.
     */
    protected FileApi(ConnectionManager connectionManager, String baseUrl) {
        this.connectionManager = connectionManager;
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        }
        this.baseUrl = baseUrl;
    }

    public interface OnFileInfoListener {
        void onResult(File file);
    }

    public interface OnQuotaListener {
        void onResult(StorageInfo info);
    }

    public interface OnFileListListener {
        void onResult(ArrayList<File> files);
    }

    public interface OnShareListener {
        void onResult(FileShare share);
    }

    public interface OnDeleteListener {
        void onResult(boolean deleted);
    }

    public interface OnUploadListener {
        void onResult(File newFile);
    }

    public interface OnRenameListener {
        void onResult(boolean renamed);
    }

    public interface OnMoveListener {
        void onResult(boolean moved);
    }

    public void getFileInfo(FileOnlyParams data, final OnFileInfoListener listener,
                            SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/file/info", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // optJSONObject gives null when "file" is missing, and that null goes straight
                    // into the File constructor.
                    JSONObject jsonFile = c.optJSONObject("file");

                    listener.onResult(new File(jsonFile));
                }, resultListener));
    }

    public void getQuota(TypeParams data, final OnQuotaListener listener,
                         SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/file/quota", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // StorageInfo is built from the "quota" object, or from null when the reply
                    // lacks that key.
                    JSONObject jsonFile = c.optJSONObject("quota");

                    listener.onResult(new StorageInfo(jsonFile));
                }, resultListener));
    }

    /**
     * deleteFile and deleteFolder share OnDeleteListener with deleteShare, but deleteShare derives
     * its flag from the "share" key instead of "success".
     */
    public void deleteFile(FileIdParams data, final OnDeleteListener listener,
                           SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/file/delete", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // optBoolean gives false for a missing or non-boolean "success", so an
                    // unreadable reply is reported as not deleted; the rename and move calls below
                    // read the flag the same way.
                    boolean deleted = c.optBoolean("success");

                    listener.onResult(deleted);
                }, resultListener));
    }

    public void uploadFile(FileUploadParams data, final OnUploadListener listener,
                           FileChunkUploadTask.ChunkErrorListener errorListener,
                           FileChunkUploadTask.UploadCallback callback, boolean encrypted) {
        // The task is not registered with ConnectionManager, so identical uploads are not merged
        // and ConnectionManager.cancelAll does not stop them; the lambda only forwards the File
        // the task produces.
        new FileChunkUploadTask(baseUrl + "/file/upload", file -> {
            listener.onResult(file);
        }, errorListener, callback, encrypted).execute(data);
    }

    public void createShare(PasswordParams data, final OnShareListener listener,
                            SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/share/create", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // The whole reply object is handed to FileShare rather than a nested key;
                    // create, get, revoke and reactivate all parse the reply this way.
                    FileShare share = new FileShare(c);

                    listener.onResult(share);
                }, resultListener));
    }

    public void getShare(ItemIdParams data, final OnShareListener listener,
                         SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/share/get", data,
                new SignedRequestTask.CallbackPair(c -> {
                    FileShare share = new FileShare(c);

                    listener.onResult(share);
                }, resultListener));
    }

    public void deleteShare(ItemIdParams data, final OnDeleteListener listener,
                            SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/share/delete", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // the share counts as deleted when the response carries no active share
                    boolean deleted = !c.optBoolean("share");

                    listener.onResult(deleted);
                }, resultListener));
    }

    public void revokeShare(ItemIdParams data, final OnShareListener listener,
                            SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/share/revoke", data,
                new SignedRequestTask.CallbackPair(c -> {
                    FileShare share = new FileShare(c);

                    listener.onResult(share);
                }, resultListener));
    }

    public void reactivateShare(ItemIdParams data, final OnShareListener listener,
                                SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/share/reactivate", data,
                new SignedRequestTask.CallbackPair(c -> {
                    FileShare share = new FileShare(c);

                    listener.onResult(share);
                }, resultListener));
    }

    public void deleteFolder(FolderIdParams data, final OnDeleteListener listener,
                             SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/folder/delete", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean deleted = c.optBoolean("success");

                    listener.onResult(deleted);
                }, resultListener));
    }

    public void getFolder(FolderTypeParams data, final OnFileListListener listener,
                          SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/folder/get", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // The reply's "content" object holds two arrays that are merged into one list.
                    // Entries of "folder" come first and are built with File(JSONObject) alone.
                    // Entries of "files" follow and are built with the request's type and type id
                    // attached. For example, two folder entries and three file entries give a list
                    // of five, with the folder entries at indexes 0 and 1.
                    JSONObject jsonContent = c.optJSONObject("content");
                    ArrayList<File> data1 = new ArrayList<>();

                    JSONArray jsonFiles = jsonContent.optJSONArray("folder");
                    for (int i = 0; i < jsonFiles.length(); i++) {
                        data1.add(new File(jsonFiles.optJSONObject(i)));
                    }

                    JSONArray jsonFolder = jsonContent.optJSONArray("files");
                    for (int i = 0; i < jsonFolder.length(); i++) {
                        // data here is the request captured by the lambda, so every entry added in
                        // this loop carries the type and type id the folder was requested with.
                        data1.add(new File(jsonFolder.optJSONObject(i), data.getType(), data.getTypeId()));
                    }

                    listener.onResult(data1);
                }, resultListener));
    }

    public void renameFolder(FolderNameParams data, final OnRenameListener listener,
                             SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/folder/rename", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean renamed = c.optBoolean("success");

                    listener.onResult(renamed);
                }, resultListener));
    }

    public void moveFolder(ParentFolderParams data, final OnMoveListener listener,
                           SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/folder/move", data,

                new SignedRequestTask.CallbackPair(c -> {
                    boolean moved = c.optBoolean("success");

                    listener.onResult(moved);
                }, resultListener));
    }

    public void moveFile(FileParentParams data, final OnMoveListener listener,
                         SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/file/move", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean moved = c.optBoolean("success");

                    listener.onResult(moved);
                }, resultListener));
    }

    public void renameFile(FileNameParams data, final OnRenameListener listener,
                           SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/file/rename", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean renamed = c.optBoolean("success");

                    listener.onResult(renamed);
                }, resultListener));
    }

    public void createFolder(FolderCreateParams data, final OnFileInfoListener listener,
                             SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/folder/create", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // The created folder comes back as a File parsed from the "folder" key,
                    // through the same listener type as getFileInfo.
                    JSONObject jsonFolder = c.optJSONObject("folder");

                    listener.onResult(new File(jsonFolder));
                }, resultListener));
    }
}
