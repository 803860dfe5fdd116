/*
 * Decrypts a locally stored encrypted file in the background through FileEncryption.decryptFile
 * and can show a horizontal progress dialog while it runs. When showProgress is set, the
 * constructor builds the dialog and a progress listener that routes values through publishProgress
 * to the dialog on the UI thread. If no result callback is given, it substitutes one that notifies
 * the listeners registered with addListener. After the background work, finish dismisses the
 * dialog and reports the task to the DecryptFinishedListener, which is called unconditionally and
 * so must be non-null.
 */
package de.weldetia.stashcat.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.FileEncryption;

import java.io.File;
import java.util.ArrayList;

public class DecryptFileTask extends AsyncTask<Void, Integer, Void> {
    private File file;
    private FileEncryption.ResultCallback listener;

    /**
     * When false, no dialog or progress listener is created, so progressDialog and
     * progressListener stay null.
     */
    private boolean showProgress = false;
    private ProgressDialog progressDialog;
    private DecryptProgressListener progressListener;
    private DecryptFinishedListener finishedListener;
    /**
     * These listeners hear the outcome only through the fallback result callback, which is built
     * when the caller passes no ResultCallback.
     */
    private ArrayList<FileEncryption.DecryptionListener> listeners;
    private de.weldetia.stashcat_api.model.cloud.File cloudFile;

    public DecryptFileTask(Context context, File encryptedFile, de.weldetia.stashcat_api.model.cloud.File cloudFile, boolean showProgress, FileEncryption.ResultCallback listener, DecryptFinishedListener finishedListener) {
        this.file = encryptedFile;
        this.showProgress = showProgress;
        this.listener = listener;
        this.listeners = new ArrayList<>();
        this.cloudFile = cloudFile;
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressListener = new DecryptProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // publishProgress hands the value to onProgressUpdate on the UI thread, where
                    // updateProgress sets it on the dialog.
                    publishProgress(progress);
                }
            };
        }
        this.finishedListener = finishedListener;
        // A caller-supplied callback replaces listener notification entirely. Only the fallback
        // forwards the boolean outcome to the registered DecryptionListeners, and on success it
        // passes the file field as the argument.
        if (this.listener == null) {
            this.listener = new FileEncryption.ResultCallback() {
                @Override
                public void onResult(boolean successful) {
                    if (successful) {
                        notifySuccess(file);
                    } else {
                        notifyFailure();
                    }
                }
            };
        }
    }

    private void notifySuccess(File mFile) {
        for(FileEncryption.DecryptionListener listener : listeners)
            listener.onFinished(mFile);
    }

    private void notifyFailure() {
        for(FileEncryption.DecryptionListener listener : listeners)
            listener.onStart();
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * Runs on the background thread; decryptFile receives a null progress listener when
     * showProgress is false.
     */
    protected Void decryptFile(Void... params) {
        FileEncryption.decryptFile(App.getAppContext(), file, cloudFile, this.listener, this.progressListener);

        return null;
    }

    public void addListener(FileEncryption.DecryptionListener listener) {
        this.listeners.add(listener);
    }

    protected void finish(Void result) {
        super.onPostExecute(result);
        if (showProgress) {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        finishedListener.onFinished(this);
    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        if ( showProgress) {
            if (this.progressDialog != null)
                this.progressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return decryptFile(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finish(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if ( showProgress) {
            progressDialog.setMessage(App.getAppContext().getString(R.string.progress_decrypting));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        updateProgress(values);
    }

    public interface DecryptProgressListener {
        void onProgress(int progress);
    }

    public interface DecryptFinishedListener {
        void onFinished(DecryptFileTask task);
    }
}
