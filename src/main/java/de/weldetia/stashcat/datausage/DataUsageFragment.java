/*
 * Shows the data-usage settings screen, where the user picks an image size and a set of
 * auto-download media types, separately for Wi-Fi and for cellular. onViewCreated binds four
 * clickable rows to one shared click listener and fills their labels from App.getFileCache(). The
 * listener opens either a single-choice image-size dialog or a MediaAutoDownloadDialog. A
 * confirmed choice is written back to the file cache, and the matching labels are then re-read
 * from the cache rather than taken from the dialog. The field selectedImageSize carries the
 * pending size from the dialog's list callback to its OK button.
 */
package de.weldetia.stashcat.datausage;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.dialogs.MediaAutoDownloadDialog;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.enums.ImageSize;

public class DataUsageFragment extends BaseFragment {

    private TextView wifiImageText;
    private TextView cellularImageText;
    private TextView wifiAutoDownloadText;
    private TextView cellularAutoDownloadText;

    private LinearLayout wifiImageLayout;
    private LinearLayout cellularImageLayout;
    private LinearLayout wifiAutoDownloadLayout;
    private LinearLayout cellularAutoDownloadLayout;

    /**
     * Pending image size shared by the list callback and the OK button of showImageSizeDialog; it
     * is seeded from the stored value each time the dialog opens, so pressing OK without touching
     * the list saves the size unchanged.
     */
    private ImageSize selectedImageSize;

    /**
     * One listener serves all four rows and tells them apart by identity against the stored
     * layouts, so a row that onViewCreated never bound matches no branch.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == wifiImageLayout) {
                showImageSizeDialog(true);
            } else if (v == cellularImageLayout) {
                showImageSizeDialog(false);
            } else if (v == cellularAutoDownloadLayout) {
                // The chooser's result is saved to the cellular flags first, and only then is the
                // cellular label rebuilt from the cache; the Wi-Fi label is left alone.
                showMediaChooser((audio, documents, images, videos) -> {
                    saveCellularAutoDownload(audio, documents, images, videos);
                    updateAutoDownloadLabels(false);
                }, getString(R.string.upload_on_cellular), false);
            } else if (v == wifiAutoDownloadLayout) {
                showMediaChooser((audio, documents, images, videos) -> {
                    saveWifiAutoDownload(audio, documents, images, videos);
                    updateAutoDownloadLabels(true);
                }, getString(R.string.upload_on_wifi), true);
            }
        }
    };

    /**
     * The wifi flag selects which stored size is read to preselect an item, which setting OK
     * writes to, and which title is shown.
     */
    private void showImageSizeDialog(final boolean wifi) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // The item order is the index mapping that both switch statements rely on: 0 is LARGE, 1
        // MEDIUM, 2 SMALL and 3 ORIGINAL, so reordering this array means changing both switches.
        CharSequence[] items = {getString(R.string.large), getString(R.string.medium), getString(R.string.small), getString(R.string.original)};

        // Stays -1, so no item is preselected, only if the stored size matches none of the four
        // cases; selectedImageSize then keeps whatever value it had before.
        int checked = -1;

        ImageSize getFrom = wifi ? App.getFileCache().getWifiImageSize() : App.getFileCache().getCellularImageSize();
        switch (getFrom) {
            case LARGE:
                checked = 0;
                selectedImageSize = ImageSize.LARGE;
                break;
            case MEDIUM:
                checked = 1;
                selectedImageSize = ImageSize.MEDIUM;
                break;
            case SMALL:
                checked = 2;
                selectedImageSize = ImageSize.SMALL;
                break;
            case ORIGINAL:
                checked = 3;
                selectedImageSize = ImageSize.ORIGINAL;
                break;
        }

        // Tapping an item only updates the pending size and nothing is stored yet; for example,
        // with MEDIUM stored, checked is 1, tapping Original (index 3) sets ORIGINAL, and pressing
        // abort leaves the cache at MEDIUM.
        alert.setSingleChoiceItems(items, checked, (dialog, which) -> {
            switch (which) {
                case 0:
                    selectedImageSize = ImageSize.LARGE;
                    break;
                case 1:
                    selectedImageSize = ImageSize.MEDIUM;
                    break;
                case 2:
                    selectedImageSize = ImageSize.SMALL;
                    break;
                case 3:
                    selectedImageSize = ImageSize.ORIGINAL;
                    break;
            }
        });


        AlertDialog dialog = alert.create();
        dialog.setTitle(getString(wifi ? R.string.upload_on_wifi : R.string.upload_on_cellular));
        // OK stores the pending size for the chosen network, and then refreshImageSizeLabels
        // rewrites both labels from the cache.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (dialog1, which) -> {

            if (wifi) {
                App.getFileCache().setWifiImageSize(selectedImageSize);
            } else {
                App.getFileCache().setCellularImageSize(selectedImageSize);
            }

            refreshImageSizeLabels();

            // Dismisses the outer dialog variable, not the dialog1 parameter of the lambda.
            dialog.dismiss();
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.abort), (dialog12, which) -> {

            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Configures the dialog through chained setters, passing currentSettings as
     * setUseCurrentSettings, and shows it under a fixed fragment tag; the dialog reports its four
     * flags to resultListener.
     */
    private void showMediaChooser(MediaSelectionListener resultListener, String title, boolean currentSettings) {
        MediaAutoDownloadDialog dialog = new MediaAutoDownloadDialog();
        dialog.setResultListener(resultListener).setTitle(title).setUseCurrentSettings(currentSettings);
        dialog.show(getFragmentManager(), "MediaChooserDialog");
    }

    /**
     * All four flags true gives the all_media string and none gives no_media; any other mix lists
     * the selected names in the fixed order audio, documents, images, videos, joined by ", ". For
     * example, docs and videos only yields the documents string, ", " and the videos string.
     */
    @NonNull
    private String formatMediaTypes(boolean audio, boolean docs, boolean images, boolean videos) {
        StringBuilder sb = new StringBuilder();

        if (audio && docs && images && videos) {
            sb.append(getString(R.string.all_media));
        } else if (!audio && !docs && !images && !videos) {
            sb.append(getString(R.string.no_media));
        } else {
            // Tracks whether a name has already been written, so that a separator goes only before
            // the second and later names; the videos branch does not set it because nothing comes
            // after videos.
            boolean added = false;
            if (audio) {
                added = true;
                sb.append(getString(R.string.audio));
            }
            if (docs) {
                if (added) sb.append(", ");
                added = true;
                sb.append(getString(R.string.documents));
            }
            if (images) {
                if (added) sb.append(", ");
                added = true;
                sb.append(getString(R.string.images));
            }
            if (videos) {
                if (added) sb.append(", ");
                sb.append(getString(R.string.videos));
            }
        }
        return sb.toString();
    }

    /**
     * Handles one network per call, reading its four auto-download flags from the cache and
     * writing the formatted text into that network's label.
     */
    private void updateAutoDownloadLabels(boolean wifi) {
        if (wifi) {
            String wifiText = formatMediaTypes(
                    App.getFileCache().getWifiAutoDownloadAudio(),
                    App.getFileCache().getWifiAutoDownloadDocuments(),
                    App.getFileCache().getWifiAutoDownloadImages(),
                    App.getFileCache().getWifiAutoDownloadVideos());

            wifiAutoDownloadText.setText(wifiText);
        } else {
            String cellularText = formatMediaTypes(
                    App.getFileCache().getCellularAutoDownloadAudio(),
                    App.getFileCache().getCellularAutoDownloadDocuments(),
                    App.getFileCache().getCellularAutoDownloadImages(),
                    App.getFileCache().getCellularAutoDownloadVideos());

            cellularAutoDownloadText.setText(cellularText);
        }
    }

    /**
     * Rewrites both labels on every call, whichever network changed, using each ImageSize's own
     * localized text.
     */
    private void refreshImageSizeLabels() {
        cellularImageText.setText(App.getFileCache().getCellularImageSize().getText(getContext()));
        wifiImageText.setText(App.getFileCache().getWifiImageSize().getText(getContext()));
    }

    private void saveWifiAutoDownload(boolean audio, boolean docs, boolean images, boolean videos) {
        App.getFileCache().setWifiAutoDownloadAudio(audio);
        App.getFileCache().setWifiAutoDownloadDocuments(docs);
        App.getFileCache().setWifiAutoDownloadImages(images);
        App.getFileCache().setWifiAutoDownloadVideos(videos);
    }

    private void saveCellularAutoDownload(boolean audio, boolean docs, boolean images, boolean videos) {
        App.getFileCache().setCellularAutoDownloadAudio(audio);
        App.getFileCache().setCellularAutoDownloadDocuments(docs);
        App.getFileCache().setCellularAutoDownloadImages(images);
        App.getFileCache().setCellularAutoDownloadVideos(videos);
    }

    @Override
    public boolean isNavigationRoot() {
        return true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preference_data_usage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        // Casts the host activity to TopBarActivity, so any other host throws ClassCastException
        // here. View lookup, listener binding and label filling all sit inside the action-bar null
        // check, so without an action bar no row responds and the labels keep their inflated text.
        ActionBar ab = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getText(R.string.pref_data_usage));
            ab.setDisplayShowCustomEnabled(false);

            //Views holen
            cellularImageLayout = findView(R.id.ll_cellular_image);
            cellularImageLayout.setOnClickListener(clickListener);

            wifiImageLayout = findView(R.id.ll_wifi_image);
            wifiImageLayout.setOnClickListener(clickListener);

            cellularImageText = findView(R.id.tv_cellular_image_actual);
            wifiImageText = findView(R.id.tv_wifi_image_actual);

            cellularAutoDownloadLayout = findView(R.id.ll_cellular_auto_download);
            cellularAutoDownloadLayout.setOnClickListener(clickListener);

            wifiAutoDownloadLayout = findView(R.id.ll_wifi_auto_download);
            wifiAutoDownloadLayout.setOnClickListener(clickListener);

            cellularAutoDownloadText = findView(R.id.tv_cellular_auto_download);
            wifiAutoDownloadText = findView(R.id.tv_wifi_auto_download);

            // Fills the initial labels from the cache; the auto-download labels need two calls
            // because each call covers only one network.
            refreshImageSizeLabels();

            updateAutoDownloadLabels(true);
            updateAutoDownloadLabels(false);
        }
    }

    /**
     * Callback carrying the four chosen media flags; the click listener's lambdas implement it,
     * and showMediaChooser hands it to MediaAutoDownloadDialog.
     */
    public interface MediaSelectionListener {
        void onMediaSelected(boolean audio, boolean documents, boolean images, boolean videos);
    }
}
