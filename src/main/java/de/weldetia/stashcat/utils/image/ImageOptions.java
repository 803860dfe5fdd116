package de.weldetia.stashcat.utils.image;

import de.weldetia.stashcat.utils.FileCacheUtils;

/**
 * How FileCacheUtils gets the local copy of a cloud file for display: which path, whether it may
 * download and notify, and whom to tell.
 */
public class ImageOptions {

    private final boolean openForUser;
    private final boolean centerCrop;
    private final boolean useCache;
    private final FileCacheUtils.OpenCallback callback;
    private final boolean showDialog;
    private final boolean useAlternatePath;
    private final boolean downloadAllowed;
    private final boolean cacheOnly;
    private final boolean autoDownload;
    private boolean retry = true;

    private ImageOptions(ImageOptionsBuilder builder) {
        openForUser = builder.openForUser;
        centerCrop = builder.centerCrop;
        useCache = builder.useCache;
        callback = builder.callback;
        showDialog = builder.showDialog;
        useAlternatePath = builder.useAlternatePath;
        downloadAllowed = builder.downloadAllowed;
        cacheOnly = builder.cacheOnly;
        autoDownload = builder.autoDownload;
    }

    public FileCacheUtils.OpenCallback getOpenCallback() {
        return callback;
    }

    /**
     * The preview rendition (File.getAlternateUrl) is loaded instead of the file itself.
     */
    public boolean useAlternatePath() {
        return useAlternatePath;
    }

    /**
     * A failed preview download may be retried once with the file itself.
     */
    public boolean canRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * Downloads the user asked for show their progress.
     */
    public boolean shouldNotify() {
        return showDialog;
    }

    public static class ImageOptionsBuilder {
        private boolean openForUser = false;
        private boolean centerCrop = false;
        private boolean useCache = true;
        private FileCacheUtils.OpenCallback callback;
        private boolean showDialog = false;
        private boolean useAlternatePath = true;
        private boolean downloadAllowed = true;
        private boolean cacheOnly = false;
        private boolean autoDownload = true;

        public ImageOptionsBuilder setOpenForUser(boolean openForUser) {
            this.openForUser = openForUser;
            return this;
        }

        public ImageOptionsBuilder setCenterCrop(boolean centerCrop) {
            this.centerCrop = centerCrop;
            return this;
        }

        public ImageOptionsBuilder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public ImageOptionsBuilder setCallback(FileCacheUtils.OpenCallback callback) {
            this.callback = callback;
            return this;
        }

        public ImageOptionsBuilder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public ImageOptionsBuilder setUseAlternatePath(boolean useAlternatePath) {
            this.useAlternatePath = useAlternatePath;
            return this;
        }

        public ImageOptionsBuilder setDownloadAllowed(boolean downloadAllowed) {
            this.downloadAllowed = downloadAllowed;
            return this;
        }

        public ImageOptionsBuilder cacheOnly(boolean cacheOnly) {
            this.cacheOnly = cacheOnly;
            return this;
        }

        public ImageOptionsBuilder autoDownload(boolean autoDownload) {
            this.autoDownload = autoDownload;
            return this;
        }

        public ImageOptions build() {
            return new ImageOptions(this);
        }
    }
}
