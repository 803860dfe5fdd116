/*
 * Encrypts a local source file in the background through FileEncryption.encryptFile and reports
 * the outcome on the UI thread. On success, registered TransferListeners receive handleMove with
 * the source and the encrypted file; otherwise they receive handleMessage with the error text.
 * Null entries are skipped, and the ExportFinishedListener is called last with the task in both
 * cases.
 */
package de.weldetia.stashcat.tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.TransferListener;
import de.weldetia.stashcat.utils.FileEncryption;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.util.ArrayList;

public class ExportFileTask extends AsyncTask<String, Integer, File> {
    private String TAG = this.getClass().getSimpleName();
    private final File file;
    private final de.weldetia.stashcat_api.model.cloud.File cloudFile;
    private String errorMessage = "";

    private final ArrayList<TransferListener> listeners;

    private ExportFinishedListener finishedCallback;

    public ExportFileTask(File source, de.weldetia.stashcat_api.model.cloud.File cloudFile, ExportFinishedListener finishedCallback) {
        this.file = source;
        this.listeners = new ArrayList<>();
        this.finishedCallback = finishedCallback;
        this.cloudFile = cloudFile;
    }

    /**
     * Returns null in two cases: the source is missing, which leaves errorMessage empty, or
     * encryption throws, which puts the exception text in errorMessage.
     */
    protected File prepareFile(String... params) {
        File result = null;

        try {
            if (file.exists()) {
                result = FileEncryption.encryptFile(App.getAppContext(), file, cloudFile);
            } else {
                StashLog.error(TAG,"Source does not exist");
            }
        } catch (Exception e) {
            StashLog.error(TAG,Log.getStackTraceString(e));
            errorMessage = e.toString();

            // After a failed encryption, the encrypted copy at the path
            // FileEncryption.getEncryptedFile derives from the source is deleted if present, and
            // whether the deletion worked is logged as a warning.
            if(FileEncryption.getEncryptedFile(file).exists()) {
                boolean deleted = FileEncryption.getEncryptedFile(file).delete();
                StashLog.warn(TAG, "File: %s", deleted ? "deleted" : "not deleted");
            }
        }
        return result;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public void addListener(TransferListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Runs on the UI thread via onPostExecute.
     */
    protected void notifyResult(File result) {
        super.onPostExecute(result);
        if (result != null) {
            StashLog.info(TAG,"onPostExecute - %s ",result.getPath());
            StashLog.info(TAG,"listeners.size = %d" ,listeners.size());
            for (TransferListener listener : listeners) {
                if (listener != null)
                    listener.handleMove(file,result);
            }
        } else {
            for (TransferListener listener : listeners) {
                if (listener != null)
                    listener.handleMessage(errorMessage);
            }
        }
        // Called after the listeners in both branches, so the owner hears about the task even on
        // failure.
        finishedCallback.onFinished(this);
    }

    /**
     * Forwards only the first published value to each non-null listener.
     */
    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);

        for (TransferListener listener : listeners) {
            if (listener != null)
                listener.handleProgress(progress[0]);
        }
    }

    @Override
    protected File doInBackground(String... strings) {
        return prepareFile(strings);
    }

    @Override
    protected void onPostExecute(File file) {
        notifyResult(file);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        updateProgress(values);
    }

    public interface ExportFinishedListener {
        void onFinished(ExportFileTask task);
    }
}
