/*
 * Shows cloud files as thumbnails, all in one layout. bindThumbnail stamps each holder with its
 * file id, shows a spinner and starts an image request. The request's cancel check compares the
 * file id with that stamp, and its result callback hides the spinner. recycleViewHolder clears the
 * stamp, the Glide target and the spinner. Taps and long presses are not wired on the holders;
 * ThumbnailTouchListener, attached to the RecyclerView, finds the child under each touch and
 * reports it.
 */
package de.weldetia.stashcat.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.other.GlideRequestManager;
import de.weldetia.stashcat.utils.FileTypes;
import de.weldetia.stashcat.utils.FileTypes.FileType;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageOptions.ImageOptionsBuilder;
import de.weldetia.stashcat.utils.image.ImageRequest.ImageRequestBuilder;
import de.weldetia.stashcat_api.model.cloud.File;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter {
    private final String tag = getClass().getSimpleName();
    private Context context;
    private GlideRequestManager imageLoader;

    /**
     * Held by reference, not copied. Changes made through the caller's list reach this adapter,
     * but only setFiles notifies RecyclerView.
     */
    private List<File> files;

    public GalleryAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
        imageLoader = GlideHelper.with(context);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createThumbnailViewHolder(parent, viewType);
    }

    public ThumbnailViewHolder createThumbnailViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewitem_gallery_thumbnail, parent, false);

        return new ThumbnailViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((ThumbnailViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThumbnail((ThumbnailViewHolder) holder, position);
    }


    public void recycleViewHolder(ThumbnailViewHolder holder) {
        // Clearing sets boundId to -1, so the cancel check of the previous request no longer sees
        // a matching id.
        holder.clearThumbnail();

        super.onViewRecycled(holder);
    }

    public void bindThumbnail(final ThumbnailViewHolder holder, int position) {
        final File file = files.get(position);
        holder.boundId = file.getId();
        // The type from the extension picks the placeholder icon, the bitmap or GIF mode and
        // whether a file is passed at all.
        FileType type = FileTypes.getFileTypeByExtension(file.getExtension());

        holder.progressBar.setVisibility(View.VISIBLE);
        int replace = FileTypes.getFileIcon(type);
        ImageRequestBuilder requestBuilder = new ImageRequestBuilder(holder.thumbnail, imageLoader)
                .placeholder(replace)
                .cancelCheck(new ImageLoader.CancelCheck() {
                    @Override
                    public boolean isCancelled() {
                        // Reads holder.boundId at call time, so the answer changes once the holder
                        // is recycled or bound to another file.
                        return file.getId() == holder.boundId;
                    }
                })
                .resultCallback(new ImageLoader.ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        holder.progressBar.setVisibility(View.GONE);
                        if (success) holder.thumbnail.setImageResource(0);
                    }
                })
                .crossFade().thumbnail(0.3f);

        // GIFs are loaded with animation turned off; every other type is requested as a static
        // bitmap.
        if (type == FileType.GIF) {
            requestBuilder.dontAnimate();
        } else {
            requestBuilder.asBitmap();
        }
        // cacheOnly is always the opposite of autoDownload. For example, with auto-download off
        // for a type, the request is cache-only and autoDownload is false.
        ImageOptionsBuilder optionsBuilder = new ImageOptionsBuilder()
                .cacheOnly(FileTypes.isAutoDownloadAllowed(type, context) ? false : true)
                .autoDownload(FileTypes.isAutoDownloadAllowed(type, context));
        // Only images and GIFs pass their file. Every other type passes null, so its request has
        // only its type icon as placeholder.
        if (type == FileType.IMAGE || type == FileType.GIF) {
            ImageLoader.loadFile(requestBuilder.build(), file, optionsBuilder);
        } else {
            ImageLoader.loadFile(requestBuilder.build(), (File) null, optionsBuilder);
        }
    }

    /**
     * Empty, so detaching a holder from the window leaves its thumbnail in place; clearing happens
     * only in recycleViewHolder.
     */
    public void onThumbnailRecycled(ThumbnailViewHolder holder) {}

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onThumbnailRecycled((ThumbnailViewHolder) holder);
    }

    /**
     * Replaces the list reference and redraws every item, with no item-level change animations.
     */
    public void setFiles(ArrayList<File> newFiles) {
        files = newFiles;

        notifyDataSetChanged();
    }


    public interface ThumbnailClickListener {
        void onItemClick(View view, int adapterPosition);

        void onItemLongClick(View view, int adapterPosition);
    }

    /**
     * Turns touches on the RecyclerView into item taps and long presses by finding the child view
     * under the touch point.
     */
    public static class ThumbnailTouchListener implements RecyclerView.OnItemTouchListener {
        private ThumbnailClickListener listener;
        private GestureDetector gestureDetector;

        public ThumbnailTouchListener(Context context, final RecyclerView recyclerView,
                                      final ThumbnailClickListener listener) {

            this.listener = listener;

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true for a tap-up makes gestureDetector.onTouchEvent return true
                    // on the ACTION_UP of a tap, and that is when onInterceptTouchEvent reports
                    // the click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses arrive through this callback rather than through a return
                    // value, so the child is found again from the event's coordinates.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (child != null && listener != null) {
                        // getChildAdapterPosition returns NO_POSITION (-1) when the child's data
                        // position is not known, for example during a pending update.
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }

            // Always returns false so the RecyclerView keeps scrolling as usual and the item views
            // still receive their touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
    }

    class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ProgressBar progressBar;
        /**
         * -1 while unbound; bindThumbnail sets it to the file id and clearThumbnail sets it back
         * to -1.
         */
        long boundId = -1;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }

        public void clearThumbnail() {
            boundId = -1;
            GlideHelper.with(context).clear(thumbnail);
            progressBar.setVisibility(View.GONE);
        }
    }
}
