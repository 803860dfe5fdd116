package de.weldetia.stashcat.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.widget.ImageView;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.other.GlideRequestManager;
import de.weldetia.stashcat.other.GlideRequestOptions;
import de.weldetia.stashcat.utils.ImageLoader;

/**
 * One image load for ImageLoader: the target view, the Glide manager and options to load with,
 * and the checks and callbacks around it.
 */
public class ImageRequest {

    private final ImageView imageView;
    private final GlideRequestManager requestManager;
    private final GlideRequestOptions requestOptions;
    private final TransitionOptions<?, ? super Drawable> transitionOptions;
    private final float thumbnail;
    private final ImageLoader.CancelCheck cancelCheck;
    private final ImageLoader.ResultCallback resultCallback;

    private ImageRequest(ImageRequestBuilder builder) {
        imageView = builder.imageView;
        requestManager = builder.requestManager;
        requestOptions = builder.requestOptions;
        transitionOptions = builder.transitionOptions;
        thumbnail = builder.thumbnail;
        cancelCheck = builder.cancelCheck;
        resultCallback = builder.resultCallback;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public GlideRequestManager getRequestManager() {
        return requestManager;
    }

    public GlideRequestOptions getRequestOptions() {
        return requestOptions;
    }

    public TransitionOptions<?, ? super Drawable> getTransitionOptions() {
        return transitionOptions;
    }

    /**
     * Size multiplier of a thumbnail shown first; 0 for none.
     */
    public float getThumbnail() {
        return thumbnail;
    }

    public ImageLoader.CancelCheck getCancelCheck() {
        return cancelCheck;
    }

    public ImageLoader.ResultCallback getResultCallback() {
        return resultCallback;
    }

    public static class ImageRequestBuilder {
        private final ImageView imageView;
        private final Context context;
        private final GlideRequestManager requestManager;
        private GlideRequestOptions requestOptions = new GlideRequestOptions();
        private TransitionOptions<?, ? super Drawable> transitionOptions;
        private float thumbnail = 0f;
        private ImageLoader.CancelCheck cancelCheck;
        private ImageLoader.ResultCallback resultCallback;
        @DrawableRes
        private int placeholder = 0;
        @ColorRes
        private int tint = 0;

        public ImageRequestBuilder(ImageView imageView, Context context) {
            this(imageView, GlideHelper.with(context));
        }

        public ImageRequestBuilder(ImageView imageView, GlideRequestManager requestManager) {
            this.imageView = imageView;
            this.context = imageView.getContext();
            this.requestManager = requestManager;
        }

        /**
         * Shown while loading and when the load fails.
         */
        public ImageRequestBuilder placeholder(@DrawableRes int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        /**
         * Colours the placeholder.
         */
        public ImageRequestBuilder tint(@ColorRes int tint) {
            this.tint = tint;
            return this;
        }

        public ImageRequestBuilder fitCenter() {
            requestOptions = requestOptions.fitCenter();
            return this;
        }

        public ImageRequestBuilder crossFade() {
            transitionOptions = DrawableTransitionOptions.withCrossFade();
            return this;
        }

        public ImageRequestBuilder thumbnail(float sizeMultiplier) {
            thumbnail = sizeMultiplier;
            return this;
        }

        public ImageRequestBuilder transform(Transformation<Bitmap> transformation) {
            requestOptions = requestOptions.transform(transformation);
            return this;
        }

        /**
         * The image comes from the app's own file cache, which Glide must not copy to its disk.
         */
        public ImageRequestBuilder asFile() {
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
            return this;
        }

        /**
         * A preview fills its square view.
         */
        public ImageRequestBuilder asPreview() {
            requestOptions = requestOptions.centerCrop();
            return this;
        }

        public ImageRequestBuilder dontAnimate() {
            requestOptions = requestOptions.dontAnimate();
            return this;
        }

        /**
         * Decodes a still bitmap, also from animated sources.
         */
        public ImageRequestBuilder asBitmap() {
            requestOptions = requestOptions.decode(Bitmap.class);
            return this;
        }

        /**
         * The load goes on only while the check returns true (e.g. the view still shows the same
         * item).
         */
        public ImageRequestBuilder cancelCheck(ImageLoader.CancelCheck cancelCheck) {
            this.cancelCheck = cancelCheck;
            return this;
        }

        public ImageRequestBuilder resultCallback(ImageLoader.ResultCallback resultCallback) {
            this.resultCallback = resultCallback;
            return this;
        }

        public ImageRequest build() {
            if (placeholder != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, placeholder);
                if (drawable != null && tint != 0) {
                    drawable = DrawableCompat.wrap(drawable.mutate());
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(context, tint));
                }
                requestOptions = requestOptions.placeholder(drawable).error(drawable);
            }
            return new ImageRequest(this);
        }
    }
}
