package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for Android-Image-Cropper's CropImageView (the library is not served). It shows the
 * image and keeps a crop window in image pixels, but draws no crop overlay and takes no touch
 * gestures. It crops for real: rotation turns the image (and the window with it), and
 * getCroppedImageAsync cuts the window out, shrinks it to fit inside the requested size, and hands
 * the result to the listener on the main thread.
 */
public class CropImageView extends FrameLayout {

    /** The initial crop window leaves this share of the image free on each side. */
    private static final float INITIAL_PADDING = 0.1f;

    private final ImageView imageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;
    private Rect cropRect;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;
    private boolean autoZoomEnabled = true;
    private boolean showProgressBar = true;
    private CropShape cropShape = CropShape.RECTANGLE;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        cropRect = null;
        if (bitmap != null) {
            int padX = Math.round(bitmap.getWidth() * INITIAL_PADDING);
            int padY = Math.round(bitmap.getHeight() * INITIAL_PADDING);
            cropRect = new Rect(padX, padY, bitmap.getWidth() - padX, bitmap.getHeight() - padY);
            fitAspectRatio();
        }
    }

    /** Sets the ratio and fixes it, as the library does. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixedAspectRatio = true;
        fitAspectRatio();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        fitAspectRatio();
    }

    /** Kept as a setting only: nothing is drawn, so there is no zoom on the crop window. */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    /** Kept as a setting only: cropping takes no visible time here. */
    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    /** Only the shape of the (undrawn) window: the cropped image stays rectangular, as in the library. */
    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
    }

    /** Sets the crop window in image pixels, limited to the image. */
    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) {
            return;
        }
        Rect limited = new Rect(rect);
        if (!limited.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return;
        }
        cropRect = limited;
    }

    /** Turns the image by the degrees (clockwise); the crop window turns with it. */
    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        matrix.postTranslate(-bounds.left, -bounds.top);
        RectF window = new RectF(cropRect);
        matrix.mapRect(window);
        bitmap = rotated;
        imageView.setImageBitmap(rotated);
        Rect turned = new Rect();
        window.round(turned);
        cropRect = new Rect(0, 0, rotated.getWidth(), rotated.getHeight());
        setCropRect(turned);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.onCropImageCompleteListener = listener;
    }

    /**
     * Crops the window out of the image and, if it is larger, shrinks it to fit inside reqWidth x
     * reqHeight keeping its proportions; the result reaches the listener on the main thread.
     */
    public void getCroppedImageAsync(int reqWidth, int reqHeight) {
        CropResult result;
        if (bitmap == null || cropRect == null || cropRect.isEmpty()) {
            result = new CropResult(null, new IllegalStateException("No image to crop"));
        } else {
            try {
                Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top,
                        cropRect.width(), cropRect.height());
                int width = cropped.getWidth();
                int height = cropped.getHeight();
                if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
                    float scale = Math.min(reqWidth / (float) width, reqHeight / (float) height);
                    cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                            Math.max(1, Math.round(height * scale)), true);
                }
                result = new CropResult(cropped, null);
            } catch (RuntimeException | OutOfMemoryError e) {
                result = new CropResult(null, e);
            }
        }
        CropResult delivered = result;
        handler.post(() -> {
            if (onCropImageCompleteListener != null) {
                onCropImageCompleteListener.onCropImageComplete(this, delivered);
            }
        });
    }

    /** With a fixed ratio, shrinks the crop window around its centre to that ratio. */
    private void fitAspectRatio() {
        if (!fixedAspectRatio || cropRect == null || cropRect.isEmpty()) {
            return;
        }
        float ratio = aspectRatioX / (float) aspectRatioY;
        int width = cropRect.width();
        int height = cropRect.height();
        if (width / (float) height > ratio) {
            width = Math.max(1, Math.round(height * ratio));
        } else {
            height = Math.max(1, Math.round(width / ratio));
        }
        int left = cropRect.centerX() - width / 2;
        int top = cropRect.centerY() - height / 2;
        cropRect = new Rect(left, top, left + width, top + height);
    }

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {

        private final Bitmap bitmap;
        private final Throwable error;

        CropResult(Bitmap bitmap, Throwable error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
