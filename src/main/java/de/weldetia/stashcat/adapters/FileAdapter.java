/*
 * Shows a private copy of a list of cloud files in a RecyclerView, choosing a layout for each item
 * from the type of its file extension and from whether the files are outgoing or incoming.
 * getItemViewType returns a layout resource ID, and createItemViewHolder both inflates that ID and
 * switches on it to pick a holder subclass. bindItem stamps the holder with the file id and then
 * calls the holder's bind. Every holder reads the adapter's output and selected flags and sends
 * clicks to the one ItemListener. recycleViewHolder resets the stamp to -1, and the image cancel
 * checks compare that stamp with their file id.
 */
package de.weldetia.stashcat.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.other.GlideRequestManager;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.FileTypes;
import de.weldetia.stashcat.utils.FileTypes.FileType;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.image.ImageRequest.ImageRequestBuilder;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.cloud.File;

import java.util.ArrayList;
import java.util.List;

/**
 * Die {@code FileAdapter}-Klasse hält alle Dateien, die dargestellt werden sollen.
 * Dabei muss unterschieden werden zwischen Dateiobjekten, die gesendet wurden (oder werden)
 * und empfangenen Dateien. Sie werden unterschieden durch das Flag {@code output}.
 */
class FileAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * List copied in the constructor, so adding or removing entries in the caller's list does not
     * change what this adapter shows or counts.
     */
    private List<File> files;
    private String tag = getClass().getSimpleName();
    /**
     * True for sent files; it selects the output layouts and white icon tints, while false selects
     * the input layouts and the toolbar-background tint.
     */
    private boolean output = false;
    /**
     * Set only in the constructor and applied as the selected state of every item container on
     * each bind.
     */
    private boolean selected = false;
    /**
     * One Glide request manager built from the context and shared by the video and image holders.
     */
    private GlideRequestManager imageLoader;

    FileAdapter(Context context, List<File> files, boolean outgoing, boolean selected) {
        this.context = context;
        this.files = new ArrayList<>(files);
        this.selected = selected;
        output = outgoing;
        imageLoader = GlideHelper.with(context);
        StashLog.log(tag, "Adapter neu initialisiert");
    }

    /**
     * Gets the icon resource for the extension and applies the tint color with SRC_IN, so the
     * icon's shape keeps only the tint color. mutate() gives this drawable its own state, so the
     * filter does not reach other drawables loaded from the same resource. Returns null when the
     * resource cannot be loaded.
     */
    private Drawable getTintedIcon(String extension, int tint) {
        int res = FileTypes.getFileIconForName(extension);
        Drawable drawable = AppCompatResources.getDrawable(context, res);
        if (drawable != null) {
            drawable.mutate().setColorFilter(ContextCompat.getColor(context, tint), PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public int getItemViewType(int position) {
        File file = files.get(position);
        int type;
        // The view type is itself a layout ID, so createItemViewHolder can inflate it directly.
        // For example, a GIF in an outgoing adapter falls into the shared GIF/VIDEO case and
        // yields viewitem_videoview_output.
        switch (FileTypes.getFileTypeByExtension(file.getExtension())) {
            case GIF:
            case VIDEO:
                type = output ? R.layout.viewitem_videoview_output : R.layout.viewitem_videoview_input;
                break;
            case IMAGE:
                type = output ? R.layout.viewitem_imageview_output : R.layout.viewitem_imageview_input;
                break;
            default:
                type = output ? R.layout.viewitem_file_general_output : R.layout.viewitem_file_general_input;
                break;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public BaseFileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // viewType is inflated as a layout, so it must be a real layout resource ID. Layouts that
        // match no case get a GenericFileViewHolder.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.viewitem_videoview_input:
            case R.layout.viewitem_videoview_output:
                return new VideoViewHolder(itemView);

            case R.layout.viewitem_imageview_input:
            case R.layout.viewitem_imageview_output:
                return new ImageViewHolder(itemView);

            case R.layout.viewitem_webview_input:
            case R.layout.viewitem_webview_output:
                return new WebViewHolder(itemView);

            default:
                return new GenericFileViewHolder(itemView);
        }
    }

    /**
     * Asks RecyclerView to rebind the item at position when a file is stored there. After the
     * rebind, the item's look comes from the adapter-wide selected flag. files.get throws for a
     * position outside the list.
     */
    void selectItem(int position, boolean isSelected) {
        File file = files.get(position);
        if (file != null) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // These casts rely on every holder from createItemViewHolder being a BaseFileViewHolder.
        recycleViewHolder((BaseFileViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseFileViewHolder) holder, position);
    }


    /**
     * Runs the default recycling first and then sets the stamped id to -1. After that, cancel
     * checks that compare itemId with their file's id no longer see a match.
     */
    public void recycleViewHolder(BaseFileViewHolder holder) {
        super.onViewRecycled(holder);
        holder.resetId();
    }

    /**
     * Setzt Listener der auf Interaktionen auf die Items reagiert
     *
     * @param listener {@link ItemListener}
     */
    void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * The id is stamped before bind because the cancel checks created during bind read itemId
     * every time they are asked.
     */
    public void bindItem(BaseFileViewHolder holder, int position) {
        File file = files.get(position);
        holder.itemId = file.getId();
        holder.bind(position, file);
    }

    /**
     * Click callbacks receive the preview view and the item's root layout. Long-click callbacks
     * receive the view that was pressed.
     */
    public static interface ItemListener {
        void onItemClick(int position, File file, ImageView imageView, LinearLayout itemRoot);

        void onItemLongClick(int position, View view, File file);
    }

    /**
     * Null until setListener is called; every click handler in this adapter checks it for null
     * before calling it.
     */
    private ItemListener listener;

    /**
     * Carries the id of the file last bound to it, or -1 after recycling.
     */
    protected abstract class BaseFileViewHolder extends RecyclerView.ViewHolder {
        long itemId;

        BaseFileViewHolder(View itemView) {
            super(itemView);
        }

        public void resetId() {
            itemId = -1;
        }

        /**
         * The position passed here is captured by the click handlers, so they report the position
         * from bind time.
         */
        public abstract void bind(int position, File file);
    }

    /**
     * Row for files that are not images, GIFs or videos: their name plus an icon for their type.
     */
    private class GenericFileViewHolder extends BaseFileViewHolder {
        ImageView preview;
        public TextView filename;
        LinearLayout container;
        ProgressBar progressBar;

        GenericFileViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_file);
            preview = (ImageView) itemView.findViewById(R.id.preview);
            filename = (TextView) itemView.findViewById(R.id.tvFilename);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }

        @Override
        public void bind(final int position, final File file) {
            filename.setText(file.getName());
            // White icons on outgoing items and toolbar-background colored icons on incoming ones,
            // matching the tint rule in getTintedIcon.
            final int tint = output ? R.color.white : R.color.toolbar_background;
            String url = "";
            GlideHelper.with(context).load(url).placeholder(getTintedIcon(file.getExtension(), tint)).into(preview);

            container.setSelected(selected);

            FileType type = FileTypes.getFileTypeByExtension(file.getExtension());
            // When auto-download is allowed for the file's type, asks FileCacheUtils to open the
            // file with the app context. Both callbacks are empty, so the row does not change when
            // that finishes.
            if (FileTypes.isAutoDownloadAllowed(type, context))
                FileCacheUtils.openFileWithCallback(App.getAppContext(), file, new FileCacheUtils.OpenCallback() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onReady(java.io.File file) {

                    }
                }, false);

            // Enabled and given new listeners on every bind, because a recycled holder would
            // otherwise keep the handlers, file and position of its previous item.
            container.setEnabled(true);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FileAdapter.this.listener != null) {
                        listener.onItemClick(position, file, preview, container);
                    }
                }
            });
            container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (FileAdapter.this.listener != null) {
                        listener.onItemLongClick(position, view, file);
                    }
                    // Returning false leaves the long click unhandled, so Android also performs
                    // the normal click when the finger lifts.
                    return false;
                }
            });
        }
    }

    /**
     * Shows a locally cached file as an img element inside a WebView, with the relative src
     * resolved against the file's folder.
     */
    private class WebViewHolder extends BaseFileViewHolder {
        WebView webView;

        WebViewHolder(View itemView) {
            super(itemView);
            webView = (WebView) itemView.findViewById(R.id.preview);
            // A transparent background lets the row's own background show around the image.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.clearCache(false);
        }


        @Override
        public void bind(final int position, final File file) {
            java.io.File localFile = FileCacheUtils.getLocalFile(file);
            // When the cache file is missing, nothing is loaded and the WebView is left as it was.
            if (localFile.exists()) {
                String template = "<img style=\"vertical-align:middle\" src='" + localFile.getName() + "' width='250' />";
                String baseURL = "file://" + localFile.getParent() + "/";

                webView.loadDataWithBaseURL(baseURL, template, "text/html", "utf-8", null);
                webView.reload();
            }

            webView.setClickable(true);
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (FileAdapter.this.listener != null) {
                        listener.onItemLongClick(position, view, file);
                    }

                    return false;
                }
            });

        }
    }

    /**
     * Row for videos and GIFs that shows a preview of the local cache file, with the type icon as
     * placeholder until loading ends.
     */
    private class VideoViewHolder extends BaseFileViewHolder {
        public LinearLayout videoContainer;
        ImageView preview;
        ProgressBar progressBar;
        RelativeLayout clickArea;

        VideoViewHolder(View itemView) {
            super(itemView);
            videoContainer = (LinearLayout) itemView.findViewById(R.id.ll_videoview);
            preview = (ImageView) itemView.findViewById(R.id.preview);
            clickArea = (RelativeLayout) itemView.findViewById(R.id.clickarea);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }


        @Override
        public void bind(final int position, final File file) {
            videoContainer.setSelected(selected);
            java.io.File localFile = FileCacheUtils.getLocalFile(file);

            String extension = file.getExtension().toUpperCase();
            int replace = FileTypes.getFileIconForName(extension);

            // load the preview
            ImageLoader.loadVideo(new ImageRequestBuilder(preview, imageLoader)
                    .placeholder(replace)
                    .fitCenter()
                    .cancelCheck(new ImageLoader.CancelCheck() {
                        // The request calls this to decide whether to cancel. It compares itemId
                        // with this file's id at the time of the call, so recycling (id -1) or a
                        // rebind to another file changes the answer.
                        @Override
                        public boolean isCancelled() {
                            return itemId == file.getId();
                        }
                    })
                    .resultCallback(new ImageLoader.ResultCallback() {
                        // Runs whether or not loading succeeded: the container becomes clickable
                        // and the spinner fades out.
                        @Override
                        public void onResult(boolean success) {
                            videoContainer.setClickable(true);
                            ViewUtils.fadeOut(progressBar);
                        }
                    })
                    .build(), localFile, file, false);

            videoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FileAdapter.this.listener != null) {
                        listener.onItemClick(position, file, preview, videoContainer);
                    }
                }
            });
            // Unlike the other holders, this one consumes the long click (returns true) when a
            // listener exists, so no normal click follows it.
            videoContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (FileAdapter.this.listener != null) {
                        listener.onItemLongClick(position, view, file);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Row for images, loaded through ImageLoader with a tinted image icon as placeholder.
     */
    private class ImageViewHolder extends BaseFileViewHolder {

        public LinearLayout container;
        public ImageView preview;
        ProgressBar progressBar;

        ImageViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_imageview);
            preview = (ImageView) itemView.findViewById(R.id.preview);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }

        @Override
        public void bind(final int position, final File file) {
            container.setSelected(selected);
            final int tint = output ? R.color.white : R.color.toolbar_background;
            // The spinner is shown on every bind and hidden by the result callback, whatever the
            // outcome.
            progressBar.setVisibility(View.VISIBLE);
            // The last argument is the negation of the auto-download setting for images, so it is
            // true when images may not be downloaded automatically.
            ImageLoader.loadFileWithOptions(new ImageRequestBuilder(preview, imageLoader)
                            .placeholder(FileTypes.getFileIcon(FileType.IMAGE))
                            .tint(tint)
                            .fitCenter()
                            .crossFade()
                            .thumbnail(0.3f)
                            .cancelCheck(new ImageLoader.CancelCheck() {
                                @Override
                                public boolean isCancelled() {
                                    return itemId == file.getId();
                                }
                            })
                            .resultCallback(new ImageLoader.ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            })
                            .build(), file, false,
                    !FileTypes.isAutoDownloadAllowed(FileType.IMAGE, App.getAppContext()));

            // Clicks are taken on the preview itself, while the container is passed to the
            // listener as the item root.
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FileAdapter.this.listener != null) {
                        listener.onItemClick(position, file, preview, container);
                    }
                }
            });
            preview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (FileAdapter.this.listener != null) {
                        listener.onItemLongClick(position, view, file);
                    }
                    return false;

                }
            });

        }
    }
}
