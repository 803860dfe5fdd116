/*
 * Dialog with four checkboxes (audio, documents, images, videos) for choosing which media download
 * automatically. Tapping anywhere in a row flips that row's box. OK reports the four states to the
 * result listener, and Cancel closes without reporting. The chained setters must run before the
 * dialog is shown. On every start, the boxes are loaded from either the Wi-Fi or the cellular
 * auto-download settings after a short delay. The dialog itself saves nothing.
 */
package de.weldetia.stashcat.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.datausage.DataUsageFragment.MediaSelectionListener;

public class MediaAutoDownloadDialog extends DialogFragment {
    private CheckBox audioCheckBox;
    private CheckBox documentsCheckBox;
    private CheckBox imagesCheckBox;
    private CheckBox videosCheckBox;
    private LinearLayout audioRow;
    private LinearLayout documentsRow;
    private LinearLayout imagesRow;
    private LinearLayout videosRow;
    /**
     * Held in fields, not arguments, so the listener, title and flag are lost when the fragment is
     * recreated.
     */
    private MediaSelectionListener resultListener;
    private String title;
    /**
     * true loads the Wi-Fi auto-download values and false loads the cellular ones.
     */
    private boolean useCurrentSettings;
    /**
     * Matches the clicked view by identity against the row fields assigned in onCreateDialog.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == audioRow) {
                audioCheckBox.setChecked(!audioCheckBox.isChecked());
            } else if (v == documentsRow) {
                documentsCheckBox.setChecked(!documentsCheckBox.isChecked());
            } else if (v == imagesRow) {
                imagesCheckBox.setChecked(!imagesCheckBox.isChecked());
            } else if (v == videosRow) {
                videosCheckBox.setChecked(!videosCheckBox.isChecked());
            }
        }
    };

    public MediaAutoDownloadDialog() {
    }

    /**
     * Overwrites all four boxes from stored settings, discarding anything the user ticked before
     * it ran.
     */
    private void applyCheckedStates() {
        if (useCurrentSettings) {
            audioCheckBox.setChecked(App.getFileCache().getWifiAutoDownloadAudio());
            documentsCheckBox.setChecked(App.getFileCache().getWifiAutoDownloadDocuments());
            imagesCheckBox.setChecked(App.getFileCache().getWifiAutoDownloadImages());
            videosCheckBox.setChecked(App.getFileCache().getWifiAutoDownloadVideos());
        } else {
            audioCheckBox.setChecked(App.getFileCache().getCellularAutoDownloadAudio());
            documentsCheckBox.setChecked(App.getFileCache().getCellularAutoDownloadDocuments());
            imagesCheckBox.setChecked(App.getFileCache().getCellularAutoDownloadImages());
            videosCheckBox.setChecked(App.getFileCache().getCellularAutoDownloadVideos());
        }
    }

    /**
     * Setters return this so they can be chained, for example new
     * MediaAutoDownloadDialog().setTitle(t).setUseCurrentSettings(true).
     */
    public MediaAutoDownloadDialog setResultListener(MediaSelectionListener listener) {
        this.resultListener = listener;
        return this;
    }

    public MediaAutoDownloadDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MediaAutoDownloadDialog setUseCurrentSettings(boolean boolVal) {
        this.useCurrentSettings = boolVal;
        return this;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_media_auto_download, null);
        audioCheckBox = (CheckBox) view.findViewById(R.id.cb_audio);
        documentsCheckBox = (CheckBox) view.findViewById(R.id.cb_documents);
        imagesCheckBox = (CheckBox) view.findViewById(R.id.cb_images);
        videosCheckBox = (CheckBox) view.findViewById(R.id.cb_videos);
        audioRow = (LinearLayout) view.findViewById(R.id.ll_audio);
        documentsRow = (LinearLayout) view.findViewById(R.id.ll_documents);
        imagesRow = (LinearLayout) view.findViewById(R.id.ll_images);
        videosRow = (LinearLayout) view.findViewById(R.id.ll_videos);
        audioRow.setOnClickListener(clickListener);
        documentsRow.setOnClickListener(clickListener);
        imagesRow.setOnClickListener(clickListener);
        videosRow.setOnClickListener(clickListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The arguments follow the order audio, documents, images, videos.
                resultListener.onMediaSelected(audioCheckBox.isChecked(), documentsCheckBox.isChecked(), imagesCheckBox.isChecked(), videosCheckBox.isChecked());
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted to the main looper because it changes views. It runs 250 ms after each onStart,
        // so the boxes are reset from settings whenever the dialog starts again.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyCheckedStates();
            }
        }, 250);
    }
}
