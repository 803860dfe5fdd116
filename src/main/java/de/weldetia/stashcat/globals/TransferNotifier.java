/*
 * Tracks running uploads and downloads and mirrors them as progress notifications and EventBus
 * events. Each transfer is keyed by the tag object it was started with (a cloud File, a String or
 * an upload ChunkKey) and maps to a TransferProgress, while notification builders are cached per
 * notification id. startDownload or startUpload must come first, because updateProgress ignores
 * tags with no entry. Each update refreshes the notification and posts a snapshot event, and a
 * complete update drops the entry. The single instance is built when the class loads and reads
 * App.getAppContext().
 */
package de.weldetia.stashcat.globals;

import android.app.NotificationManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat_api.model.cloud.File;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class TransferNotifier {
    private static final TransferNotifier instance = new TransferNotifier();
    private static final String logTag = TransferNotifier.class.getSimpleName();
    private static EventBus eventBus = null;

    /**
     * Keys compare by the tag's equals, so two equal tags share one transfer.
     */
    private Map<Object, TransferProgress> transfers;
    /**
     * Keyed by notification id; a builder lives until removeTransfer drops it.
     */
    private Map<Integer, NotificationCompat.Builder> notificationBuilders;
    private NotificationManager notificationManager;

    private TransferNotifier() {
        transfers = new HashMap<>();
        notificationBuilders = new HashMap<>();
        notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static TransferNotifier getInstance() {
        return instance;
    }

    private void postEvent(TransferEvent ev) {
        getEventBus().post(ev);
    }

    private void updateNotification(Object tag, TransferProgress progress) {
        // For tags that are neither File nor String, the title falls back to the type string plus
        // the id, e.g. "DownloadID 5001".
        String title = tag instanceof File ? ((File) tag).getName() : tag instanceof String ? ((String) tag) : progress.getType().getTypeString() + "ID " + progress.getNotificationId();
        NotificationCompat.Builder builder = notificationBuilders.get(progress.getNotificationId());
        // Title, text and icon are set only when the builder is first made, so later calls keep
        // the first title; the type string doubles as the notification channel id.
        if (builder == null) {
            builder = new NotificationCompat.Builder(App.getAppContext(), progress.getType().getTypeString());
            notificationBuilders.put(progress.getNotificationId(), builder);
            builder
                    .setContentTitle(title)
                    .setContentText(progress.getType().getTypeString() + " in progress")
                    .setSmallIcon(R.drawable.ic_notifications_white_24px);
        }
        if (!progress.complete) {
            // A known total gives a determinate bar, e.g. 250 of 1000 shows 25; otherwise the bar
            // is indeterminate.
            if (progress.getTotal() > 0) {
                builder
                        .setProgress(100, progress.getPercent(), false)
                        .setOnlyAlertOnce(true);
            } else {
                builder
                        .setProgress(100, 0, true);
            }
        } else {
            // Completion swaps the text, removes the bar and sets a 1000 ms timeout;
            // setOnlyAlertOnce(false) lets this update alert again.
            builder
                    .setContentText(progress.getType().getTypeString() + " complete")
                    .setTimeoutAfter(1000)
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false);
        }
        notificationManager.notify(progress.getNotificationId(), builder.build());
        // After posting, the entry is dropped through removeTransfer, which also cancels this
        // notification id and forgets its builder.
        if (progress.complete) {
            removeTransfer(tag);
        }
    }

    /**
     * Created lazily under the class lock; the async bus delivers events on its own cached pool
     * threads, not on the poster's thread.
     */
    public static synchronized EventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new AsyncEventBus(Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                    .setNameFormat(logTag + "-event-thread-%d").build()));
        }
        return eventBus;
    }

    public void startDownload(Object tag) {
        if (tag == null)
            return;
        int id;
        if (tag instanceof File) {
            // The cast applies to getId() before the multiply, so a file id of 42 gives 420; ids
            // of File transfers end in 0.
            id = (int) ((File) tag).getId() * 10;
        } else {
            // ids of transfers without a cloud file end in 1
            id = (int)(Math.random() * 1000) * 10 + 1;
        }
        TransferProgress progress = new TransferProgress(id, TransferType.DOWNLOAD);
        // The start event carries a copy of the fresh progress.
        postEvent(new TransferEvent(progress, tag));
        transfers.put(tag, progress);
        updateNotification(tag, progress);
    }

    public void updateProgress(Object tag, long totalUploaded, long total, boolean done) {
        if (tag == null)
            return;
        TransferProgress progress = transfers.get(tag);
        if (progress != null) {
            // An unknown total of -1 for a cloud File falls back to its getSize() times 1024.
            if (total == -1 && tag instanceof File) {
                total = ((File) tag).getSize() * 1024;
            }
            progress.update(totalUploaded, total, done);
            updateNotification(tag, progress);
            // The event gets a copy, so subscribers see this update's values even after later
            // updates change the stored progress.
            getEventBus().post(new TransferEvent(progress, tag));
        }
    }

    /**
     * Like startDownload, but posts no event at start; the first event comes with the first
     * updateProgress.
     */
    public void startUpload(Object tag) {
        if (tag == null)
            return;
        int id;
        if (tag instanceof File) {
            id = (int) ((File) tag).getId() * 10;
        } else {
            // Same id scheme as startDownload: file id times ten, or a random value from 1 to 9991
            // that ends in 1.
            id = (int)(Math.random() * 1000) * 10 + 1;
        }
        TransferProgress progress = new TransferProgress(id, TransferType.UPLOAD);
        transfers.put(tag, progress);
        updateNotification(tag, progress);
    }

    @Nullable
    public TransferProgress getTransfer(Object tag) {
        return transfers.get(tag);
    }

    public void removeTransfer(Object tag) {
        // Unknown tags are ignored.
        TransferProgress progress = transfers.remove(tag);
        if (progress != null) {
            notificationBuilders.remove(progress.getNotificationId());
            notificationManager.cancel(progress.getNotificationId());
        }
    }

    /**
     * Holds a copy of the progress made at construction, together with the original tag, which
     * getTarget returns.
     */
    public static class TransferEvent {
        private TransferProgress progress;
        private Object tag;

        public TransferEvent(TransferProgress progress, Object tag) {
            this.progress = progress.copy();
            this.tag = tag;
        }

        public TransferProgress getProgress() {
            return progress;
        }

        public Object getTarget() {
            return tag;
        }
    }

    /**
     * typeString serves both as display text and as notification channel id.
     */
    public static enum TransferType {

        DOWNLOAD("Download"),
        UPLOAD("Upload");

        private final String typeString;

        TransferType(String typeString) {
            this.typeString = typeString;
        }

        public String getTypeString() {
            return typeString;
        }
    }

    /**
     * Mutable state that lives in the transfers map; only copies leave through events.
     */
    public static class TransferProgress {
        private int notificationId;
        private TransferType type;
        private long total = 0;
        private long transferred = 0;
        private boolean complete;

        TransferProgress(int notificationId, TransferType type) {
            this.notificationId = notificationId;
            this.complete = false;
            this.type = type;
        }

        private TransferProgress(TransferProgress copyFrom) {
            this.total = copyFrom.total;
            this.transferred = copyFrom.transferred;
            this.complete = copyFrom.complete;
            this.notificationId = copyFrom.notificationId;
            this.type = copyFrom.type;
        }

        public TransferProgress copy() {
            return new TransferProgress(this);
        }

        /**
         * Overwrites all three values and accumulates nothing, so callers pass running totals.
         */
        public void update(long transferred, long total, boolean complete) {
            this.total = total;
            this.transferred = transferred;
            this.complete = complete;
        }

        public long getTotal() {
            return total;
        }

        public int getPercent() {
            // Multiplies before dividing in long arithmetic, e.g. 250 of 1000 gives 25; a total of
            // zero or below gives 0.
            return total > 0 ? (int) (transferred * 100 / total) : 0;
        }

        @Override
        public Object clone() {
            return this.copy();
        }

        public boolean isComplete() {
            return complete;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public TransferType getType() {
            return type;
        }
    }
}
