/*
 * Downloads a URL into a local file on a background thread using the shared push HTTP client, tags
 * the request with requestTag, and streams the same bytes into an encrypting stream from
 * FileEncryption. When the task completes or is cancelled, the owning DownloadManager is told to
 * drop it. Every registered FileCallback then gets either handleFile with the file or handlePath
 * with the error message.
 */
package de.weldetia.stashcat.tasks;

import android.os.AsyncTask;
import android.util.Log;


import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.globals.DownloadManager;
import de.weldetia.stashcat.interfaces.FileCallback;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.FileEncryption;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DownloadToFileTask extends AsyncTask<String, Integer, File> {
    private static final String TAG = DownloadToFileTask.class.getSimpleName();
    private DownloadManager owner;
    private File target;
    private ArrayList<FileCallback> listeners;
    private String errorMessage = "";
    /**
     * Set only on an IOException or a missing body; when it is true, notifyResult deletes the
     * target.
     */
    private boolean failed;
    private de.weldetia.stashcat_api.model.cloud.File cloudFile;
    private Object requestTag;

    public DownloadToFileTask(File outputFile, de.weldetia.stashcat_api.model.cloud.File cloudFile, DownloadManager owner, Object requestTag) {
        this.target = outputFile;
        this.cloudFile = cloudFile;
        this.listeners = new ArrayList<>();
        this.owner = owner;
        this.requestTag = requestTag;
    }

    /**
     * params[0] is the URL. A non-2xx response sets errorMessage, for example "StatusCode: 404",
     * but leaves failed false and returns null.
     */
    protected File download(String... params) {
        InputStream input = null;
        OutputStream output = null;
        OutputStream encryptStream = null;
        File result = null;
        int status = 0;
        try {
            Request request = new Request.Builder()
                    .url(params[0])
                    .tag(requestTag)
                    .build();
            Response response = ApiSettings.getPushClient().newCall(request).execute();
            status = response.code();

            if (!response.isSuccessful()) {
                errorMessage = "StatusCode: " + status;
            } else {
                // The target is created if it is missing and is then truncated by the
                // FileOutputStream below.
                if (!this.target.exists()) {
                    FileCacheUtils.createFile(target);
                }
                StashLog.debug("DownloadTask", "target file: %s",target.getAbsolutePath());

                ResponseBody body = response.body();
                if (body == null) {
                    errorMessage = "Null body";
                    failed = true;
                    return null;
                }
                input = body.byteStream();
                output = new FileOutputStream(target);

                encryptStream = FileEncryption.openEncryptStream(App.getAppContext(), target, cloudFile);

                // every chunk goes to the target file and to the encrypting stream
                byte[] buffer = new byte[16384];
                int count;
                // Reads go in 16 KiB chunks, and cancellation is checked after each chunk is
                // written. A cancelled task therefore stops after the current chunk, still
                // finishes the encrypt stream and returns the target.
                while (input != null &&  (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    FileEncryption.writeStream(encryptStream, buffer, 0, count);
                    if (isCancelled()) {
                        break;
                    }
                }
                FileEncryption.finishStream(encryptStream);
                output.flush();

                result = target;
            }
        } catch (IOException e) {
            StashLog.error("DownloadTask",Log.getStackTraceString(e));
            errorMessage = e.toString();
            failed = true;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
                if (encryptStream != null)
                    encryptStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = e.toString();
            }
        }
        return result;
    }

    public String getPath() {
        return target.getAbsolutePath();
    }

    public void addListener(FileCallback listener) {
        this.listeners.add(listener);
    }

    /**
     * Runs on the UI thread via onPostExecute. A null result means an HTTP error status, a missing
     * body or an IOException, and listeners then get errorMessage through handlePath.
     */
    protected void notifyResult(File result) {
        super.onPostExecute(result);
        owner.removeTask(this);
        if (failed)
            FileCacheUtils.deleteFile(target);
        if (result != null) {
            for (FileCallback listener : listeners) {
                listener.handleFile(result);
            }
        } else {
            for (FileCallback listener : listeners) {
                listener.handlePath(errorMessage);
            }
        }
    }

    @Override
    protected File doInBackground(String... strings) {
        return download(strings);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the cleanup is repeated
     * here: the partial file is removed and listeners receive errorMessage, which is empty unless
     * an error was recorded.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        FileCacheUtils.deleteFile(target);
        owner.removeTask(this);
        for (FileCallback listener : listeners) {
            listener.handlePath(errorMessage);
        }
    }

    @Override
    protected void onPostExecute(File result) {
        notifyResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
