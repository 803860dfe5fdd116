/*
 * Renders a cloud file or folder row from a FileListItem: name, transfer progress, an info icon, a
 * highlight background, a type label, and a logo that is a preview for media files or a type icon
 * otherwise. bind works from top to bottom and later steps override earlier ones, so the pinned
 * case hides the icon after it was made visible.
 */
package de.weldetia.stashcat.ui.listitems;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.globals.TransferNotifier;
import de.weldetia.stashcat.model.FileListItem;
import de.weldetia.stashcat.utils.FileTypes;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.cloud.File;

public class FileViewHolder extends ItemViewHolder<FileListItem> {

    /**
     * Shared by all instances. It is mutated before tinting so the tint does not reach other users
     * of the same vector resource.
     */
    private static Drawable infoIcon;
    private int selectedBackgroundColor;
    private int infoTint;

    public FileViewHolder(View v, SortedAdapter.ItemActionListener listener) {
        super(v, listener);
        Context c = v.getContext();
        if (selectedBackgroundColor == 0) {
            selectedBackgroundColor = ContextCompat.getColor(c, R.color.input_blue_selected);
        }

        if (infoIcon == null) {
            infoIcon = VectorDrawableCompat.create(c.getResources(), R.drawable.ic_info_white_24px, null);
            infoTint = ContextCompat.getColor(c, R.color.row_button);
            if (infoIcon != null) {
                infoIcon.mutate();
                infoIcon.setColorFilter(infoTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void bind(FileListItem i) {
        File file = i.getFile();
        boolean isSent = i.getSource().isSent();
        itemId = file.getId();
        String name = file.getName();
        // Setting the text only when it differs skips needless work when the same file is bound
        // again.
        if (!title.getText().equals(name)) {
            title.setText(file.getName());
        }

        TransferNotifier.TransferProgress action = i.getAction();
        // A running transfer shows its percent on a bar with a maximum of 100. With no transfer
        // the bar is hidden.
        if (action != null) {
            if (progressBar.getMax() != 100) {
                progressBar.setMax(100);
            }
            progressBar.setProgress(action.getPercent());
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            progressBar.setVisibility(View.GONE);
        }


        // The info icon appears only when the item's source is not sent.
        icon.setImageDrawable(!isSent ? infoIcon : null);
        if (icon.getVisibility() != View.VISIBLE) {
            icon.setVisibility(View.VISIBLE);
        }
        if (i.isHighlighted()) {
            rowContainer.setBackgroundColor(selectedBackgroundColor);
        } else {
            // Without highlight, the row uses the theme's selectableItemBackground, resolved at
            // bind time, so a reused row loses the selected color.
            TypedValue outValue = new TypedValue();
            rowContainer.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            rowContainer.setBackgroundResource(outValue.resourceId);
        }

        // Folders get NONE, so they never count as media in the load below.
        FileTypes.FileType fileType = file.isFolder() ? FileTypes.FileType.NONE : FileTypes.getFileTypeByExtension(file.getExtension());

        int iconRes;
        // A pinned item takes the back-arrow branch even when it is a folder, because this first
        // check excludes pinned items.
        if (!i.isPinned() && file.isFolder()) {
            iconRes = R.drawable.ic_folder_small;
            detail.setText(detail.getContext().getString(R.string.folder));
        } else if (i.isPinned()) {
            iconRes = R.drawable.ic_arrow_back_small;
            detail.setText("");
            icon.setVisibility(View.GONE);
        } else {
            detail.setText(String.format("%s", file.getTypeLabel().toUpperCase()));
            iconRes = FileTypes.getFileIcon(fileType);
        }

        // Only media types pass the file to the loader. Other rows pass null and keep the chosen
        // icon as the placeholder.
        ImageLoader.loadFileWithOptions(new ImageRequest.ImageRequestBuilder(logo, logo.getContext())
                .placeholder(iconRes)
                .asFile().asPreview()
                .cancelCheck(() -> itemId == i.getId())
                .build(), FileTypes.isMediaType(fileType) ? file : null, false, true);
    }

}
