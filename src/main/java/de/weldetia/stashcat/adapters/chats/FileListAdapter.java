/*
 * Shows the files and folders of one cloud folder as a sorted list and keeps a stack of the
 * folders above it for moving back. The constructor installs an ItemActionListener: a folder click
 * goes through enterFolder, which pushes onto or pops from the stack and reports the new
 * currentFolder to the Listener, while other clicks are forwarded with the item and its position.
 * When the view is not at root, replaceData and updateItems add the folder at the top of the stack
 * as an extra row. Every item wraps one shared BooleanHolder, so setSelectionMode changes the mode
 * once for all rows.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.ui.listitems.FileViewHolder;
import de.weldetia.stashcat.customs.BooleanHolder;
import de.weldetia.stashcat.globals.TransferNotifier;
import de.weldetia.stashcat.model.FileListItem;
import de.weldetia.stashcat_api.model.cloud.File;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter for {@link File}s and folders, keeping the stack of opened folders.
 */
public class FileListAdapter extends SortedAdapter<FileListItem, FileViewHolder> {

    /**
     * One holder shared by every item created through wrapFile or upsertAll, so a single setValue
     * reaches all rows.
     */
    private BooleanHolder selectionMode = new BooleanHolder(false);
    private long highlightedId = -1L;

    /**
     * The folders opened above the current one, with the last entry being the one a back step
     * returns to.
     */
    private ArrayList<FileListItem> folderStack = new ArrayList<>();
    private FileListItem currentFolder;
    private Listener folderListener;

    public FileListAdapter(Listener listener) {
        super(null, FileListItem.class);
        folderListener = listener;
        super.listener = new ItemActionListener() {
            @Override
            public void onItemClick(View v, int viewType, int position) {
                FileListItem fileListItem = getItemAt(position);
                if (fileListItem != null) {
                    File file = fileListItem.getFile();
                    if (file.isFolder()) {
                        enterFolder(fileListItem);
                    } else {
                        // The row is rebound before the Listener is told the file was opened.
                        notifyItemChanged(position);
                        listener.onFileOpened(file, position);
                    }
                }
            }

            // A long click is reported through onItemClicked, and the action button below through
            // onItemLongClicked.
            @Override
            public void onItemLongClick(View v, int viewType, int position) {
                FileListItem fileListItem = getItemAt(position);
                if (fileListItem != null) {
                    listener.onItemClicked(fileListItem, position);
                }

            }

            @Override
            public void onItemAction(View v, int viewType, int position) {
                FileListItem fileListItem = getItemAt(position);
                if (fileListItem != null) {
                    listener.onItemLongClicked(fileListItem, position);
                }
            }
        };
    }

    /**
     * Toggles the given Folders "is in Folder status"
     * Switches pinned attribute of folders.
     *
     * @param folder to be toggled
     */
    private void toggleFolder(FileListItem folder) {
        // A folder already on the stack acts as the way back: the top entry is popped and becomes
        // current, whichever stacked folder was passed. Any other folder pushes the current one,
        // so currentFolder must be set first, or setPinned fails on null. Example: stack [R],
        // current A, open B gives stack [R,A] and current B.
        if (folderStack.contains(folder)) {
            currentFolder = folderStack.remove(folderStack.size() - 1);
        } else {
            FileListItem f = currentFolder;
            f.setPinned(true);
            folderStack.add(f);
            currentFolder = folder;
        }
    }

    private void enterFolder(FileListItem folder) {
        toggleFolder(folder);
        folderListener.onFolderChanged(currentFolder);
    }

    protected int compareFiles(FileListItem a, FileListItem b) {
        return a.compareByOrder(b);
    }

    @Override
    protected int compareItems(FileListItem a, FileListItem b) {
        return compareFiles(a, b);
    }

    @Override
    public FileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createFileHolder(parent, viewType);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileHolder(parent, viewType);
    }

    public void setSelected(int pos, boolean selectState) {
        // Marks the item and rebinds only that position.
        items.get(pos).setSelected(selectState);
        notifyItemChanged(pos);
    }

    /**
     * Unselects every row, e.g. when the details panel closes.
     */
    public void clearSelection() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(false);
        }
        // A full refresh rebinds every row after their flags are cleared.
        notifyDataSetChanged();
    }

    public void setCurrentFolder(FileListItem currentFolder) {
        this.currentFolder = currentFolder;
    }

    public void addFile(File file) {
        // wrapFile attaches the shared selection holder and any running transfer for the file.
        super.addItem(wrapFile(file));
    }

    @Override
    public void replaceData(Collection<FileListItem> collection) {
        if (!isRoot()) {
            FileListItem previousFolderItem = peekFolder();
            // The back row is added to the caller's collection itself, so that collection must
            // accept add; the contains check keeps it from appearing twice.
            if (!collection.contains(previousFolderItem)) {
                collection.add(previousFolderItem);
            }
        }
        super.replaceData(collection);
    }

    public void setSelectionMode(boolean mode, long fileId) {
        this.selectionMode.setValue(mode);
        highlightedId = fileId;

        // Every row reads the selection mode, so all of them are bound again.
        notifyItemRangeChanged(0, items.size());
    }

    public void updateFile(File file) {
        super.updateItem(wrapFile(file));
    }

    public void removeFile(File file) {
        super.removeItem(wrapFile(file));
    }

    @Override
    public void updateItems(Collection<FileListItem> collection) {
        if (!isRoot()) {
            FileListItem previousFolderItem = peekFolder();
            // This check looks at the items already shown, not at the incoming collection.
            if (items.indexOf(previousFolderItem) == -1) {
                collection.add(previousFolderItem);
            }

        }
        super.updateItems(collection);
    }

    public FileViewHolder createFileHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new FileViewHolder(view, listener);
    }

    public FileListItem wrapFile(File f) {
        FileListItem item = new FileListItem(f, this.selectionMode);
        // The item's action comes from the transfer currently known for this file.
        item.setAction(TransferNotifier.getInstance().getTransfer(f));
        return item;
    }

    public void insertAll(Collection<File> all) {
        // Replaces the whole content with the given files, plus the back row when not at root.
        replaceData(upsertAll(all));
    }

    public ArrayList<FileListItem> upsertAll(Collection<File> all) {
        // Unlike wrapFile, this wraps the files without a transfer action.
        ArrayList<FileListItem> allWrapped = new ArrayList<>();
        for (File f : all) {
            allWrapped.add(new FileListItem(f, this.selectionMode));
        }
        return allWrapped;
    }

    /**
     * The file must be on the stack, below its root entry: the folders from it on are dropped and
     * its parent is shown. An index of -1 makes subList throw.
     */
    public void trimStackTo(File file) {
        int index = folderStack.indexOf(wrapFile(file));
        // Example: stack [R,A,B], file B gives index 2 and a new stack [R,A]; A becomes current,
        // and enterFolder(A) then pops it, leaving A current and the stack [R].
        folderStack = new ArrayList<>(folderStack.subList(0, index));
        currentFolder = folderStack.get(index - 1);
        enterFolder(folderStack.get(folderStack.size() - 1));
    }

    public boolean containsFile(File file) {
        // The match uses FileListItem equality on a freshly wrapped item.
        return folderStack.indexOf(wrapFile(file)) != -1;
    }

    public FileListItem getCurrentFolder() {
        return currentFolder;
    }

    public long getCurrentFolderId() {
        // Returns 0 when no folder is set.
        return currentFolder != null ? currentFolder.getId() : 0L;
    }

    public boolean isRoot() {
        return folderStack.size() <= 0;
    }

    public void reselectLast() {
        // Passes the top entry, which is on the stack, so toggleFolder pops it and the view goes
        // one level up; this throws when the stack is empty.
        enterFolder(folderStack.get(folderStack.size() - 1));
    }

    public FileListItem peekFolder() {
        // Throws on an empty stack; callers check isRoot first.
        return folderStack.get(folderStack.size() - 1);
    }

    public interface Listener {
        void onFolderChanged(FileListItem nowCurrentFolder);

        void onItemClicked(FileListItem file, int position);

        void onFileOpened(File file, int position);

        void onItemLongClicked(FileListItem file, int position);
    }
}
