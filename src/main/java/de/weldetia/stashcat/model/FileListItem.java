/*
 * Row model for a file list that wraps a cloud File together with per-row UI state: selection,
 * highlight, pin and an optional transfer progress. Identity is the file id captured at
 * construction, used by equals and getId. Sorting puts pinned folders ahead of unpinned ones and
 * otherwise defers to the File's own comparison; hasChanged decides whether a row needs rebinding.
 */
package de.weldetia.stashcat.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.weldetia.stashcat.customs.BooleanHolder;
import de.weldetia.stashcat.globals.TransferNotifier;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.cloud.File;

public class FileListItem extends BaseEntity<FileListItem> implements Comparable {
    private final BooleanHolder source;
    /**
     * Captured once so equals and getId do not depend on later reads from the file.
     */
    private final long fileId;
    @NonNull private final File file;
    /**
     * true if file is selected
     */
    private boolean selected = false;
    /**
     * true if file should be highlighted
     */
    private boolean highlighted = false;
    @Nullable
    private TransferNotifier.TransferProgress action = null;
    private boolean pinned;

    public FileListItem(@NonNull File file, BooleanHolder source) {
        this.file = file;
        this.fileId = file.getId();
        this.source = source;
        pinned = false;
    }

    public void setAction(@Nullable TransferNotifier.TransferProgress actionType) {
        this.action = actionType;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public boolean isSameFile(FileListItem other) {
        return file.isSameAs(other.file);
    }

    /**
     * A row needs a new bind when the file changed on the server or its selection or pin state
     * differs.
     */
    @Override
    public boolean hasChanged(FileListItem other) {
        // Highlight and transfer action are not compared, so a change to them alone does not
        // count.
        return file.hasChanged(other.file) || selected != other.selected || pinned != other.pinned;
    }

    public int compareByOrder(@NonNull FileListItem other) {
        // Example: a pinned folder against an unpinned folder gives -1; two pinned folders, two
        // unpinned ones, or any pair involving a non-folder fall through to compareWith.
        if (file.isFolder() && other.file.isFolder()) {
            if (pinned && !other.pinned) {
                return -1;
            } else if (other.pinned && !pinned) {
                return 1;
            }
        }
        return file.compareWith(other.file);
    }

    @NonNull
    public File getFile() {
        return file;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean isPinned) {
        this.pinned = isPinned;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public BooleanHolder getSource() {
        return source;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return compareByOrder(((FileListItem) o));
    }

    @Override
    public boolean equals(Object obj) {
        if (FileListItem.class.isAssignableFrom(obj.getClass())) {
            FileListItem other = (FileListItem) obj;
            // Equality compares only file ids; selection, pin and other state are ignored.
            return this.fileId == other.fileId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Nullable
    public TransferNotifier.TransferProgress getAction() {
        return action;
    }

    @Override
    public long getId() {
        return fileId;
    }

    public FileListItem copyItem() {
        // The copy shares the same file and source but starts unselected, unhighlighted, unpinned
        // and with no action.
        return new FileListItem(file, source);
    }

    @Override
    public Object clone() {
        // Returns copyItem rather than calling super.clone, so the same state reset applies.
        return copyItem();
    }
}
