/*
 * Listener interfaces for cloud files and shares: three pair onLoaded(FileShare) with onEmpty,
 * while the others report moves, open/close events, start/finish state, or an item and its
 * details.
 */
package de.weldetia.stashcat.interfaces.callbacks;

import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.cloud.FileShare;
import de.weldetia.stashcat_api.model.d.ContentInfo;

public class CloudCallbacks extends BaseCallbacks {

    /**
     * A move is reported as two calls, a removal from the old place and an addition at the new
     * one.
     */
    public interface FileMoveListener {
        void onFileRemoved(File file);

        void onFileAdded(File file);
    }

    public interface CloudItemListener {
        void onLoaded(FileShare fileShare);

        void onEmpty();
    }

    public interface CloudItemLoadListener {
        void onLoaded(FileShare fileShare);

        void onEmpty();
    }


    public interface CloudItemUpdateListener {
        void onLoaded(FileShare fileShare);

        void onEmpty();
    }

    /**
     * Same methods as BaseStateListener but a distinct type, so an implementation of one does not
     * satisfy the other.
     */
    public interface CloudStateListener {
        void onStarted();

        void onFinished();
    }

    public interface FileEventListener {
        void onFileOpened(File file);

        void onFileClosed(File file);
    }

    /**
     * The share and its ContentInfo details are delivered through separate calls.
     */
    public interface CloudItemResultListener {
        void onItemLoaded(FileShare fileShare);

        void onDetailLoaded(ContentInfo contentInfo);
    }
}
