/*
 * Shows the image as a circle that is cropped to fill the view, with an optional filled circle
 * behind it and a stroked border ring on top. Every image setter turns its input into a Bitmap and
 * calls updateShader. updateShader builds a BitmapShader and sizes the circles from the view size
 * and border settings, then updateShaderMatrix scales and centres the bitmap. onDraw only paints
 * the circles. onSizeChanged also runs updateShader, so the geometry follows the view size.
 * CENTER_CROP is the only accepted scale type, and adjustViewBounds cannot be enabled.
 */
package de.weldetia.stashcat.customs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.weldetia.stashcat.R;

public class RoundedImageView extends AppCompatImageView {

    /**
     * getScaleType always returns this, and setScaleType rejects any other value.
     */
    private static final ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private static final int defaultFillColor = Color.parseColor("#FFB2B2B2");
    private final RectF drawableRect = new RectF();
    private final RectF viewRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    private int fillColor = RoundedImageView.defaultFillColor;
    private Bitmap bitmap;
    private ColorFilter colorFilter;
    private boolean borderOverlay;
    private BitmapShader shader;
    /**
     * Radius of the image and fill circles: half the shorter side of drawableRect.
     */
    private float fillRadius;
    /**
     * Radius of the border stroke. A stroke is centred on its path, so subtracting borderWidth
     * before halving keeps the whole ring inside the view.
     */
    private float borderRadius;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Fields without initialisers keep values written while the superclass constructor runs. These
     * two flags therefore record an image that was set before initialize ran, so the shader update
     * can be replayed afterwards.
     */
    private boolean setupDone;
    // set when the shader update was requested before initialization finished
    private boolean setupPending;

    public RoundedImageView(Context context) {
        super(context);
        initialize();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable
                .RoundedImageView, defStyle, 0);

        borderWidth =
                a.getDimensionPixelSize(R.styleable.RoundedImageView_round_rim_width, 0);
        borderColor = a.getColor(R.styleable.RoundedImageView_round_rim_color, Color.BLACK);
        borderOverlay = a.getBoolean(R.styleable.RoundedImageView_round_rim_overlay, false);

        fillColor = a.getColor(R.styleable.RoundedImageView_round_fill_color, defaultFillColor);

        a.recycle();
        initialize();
    }

    /**
     * Returns a BitmapDrawable's own bitmap directly; any other drawable is rendered into a new
     * ARGB_8888 bitmap. Returns null for a null drawable or when rendering throws.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            // Create Bitmap object out of the drawable
            try {
                Bitmap converted;
                if (drawable instanceof ColorDrawable) {
                    // A ColorDrawable has no intrinsic size, so a 2x2 bitmap of its colour is
                    // enough; the shader matrix later scales it to cover the circle.
                    converted = Bitmap.createBitmap(2, 2, bitmapConfig);
                } else {
                    // A drawable with a non-positive intrinsic width or height makes createBitmap
                    // throw; the catch below then leaves the result null.
                    converted = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(), bitmapConfig);
                }
                Canvas canvas = new Canvas(converted);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                bitmap = converted;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Runs at the end of every constructor. It applies CENTER_CROP through the superclass, because
     * this class's setScaleType override only validates. It then replays a shader update that was
     * requested earlier.
     */
    private void initialize() {
        super.setScaleType(scaleType);
        setupDone = true;
        if (setupPending) {
            updateShader();
            setupPending = false;
        }
    }

    private void updateShader() {
        // During the superclass constructor the paints and rects are not created yet, because
        // their initialisers have not run, so the request is only recorded.
        if (!setupDone) {
            setupPending = true;
            return;
        }
        // With no size there is nothing to compute; onSizeChanged calls back here once the view
        // has been laid out.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }

        // Without a bitmap, onDraw draws nothing, so a redraw is all that is needed.
        if (bitmap == null) {
            invalidate();
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        viewRect.set(0f, 0f, getWidth(), getHeight());

        // Example: for a 100x80 view with border 4, the radius is min(76/2, 96/2) = 38.
        borderRadius = Math.min((viewRect.height() - borderWidth) / 2.0f,
                (viewRect.width() - borderWidth) / 2.0f);

        drawableRect.set(viewRect);
        // Without overlay the image sits inside the border: inset takes borderWidth off every
        // side, so 100x80 becomes 92x72 and fillRadius becomes 36. With overlay, the border is
        // drawn over the image's edge.
        if (!borderOverlay) {
            drawableRect.inset(borderWidth, borderWidth);
        }

        fillRadius = Math.min(drawableRect.height() / 2.0f, drawableRect.width() / 2.0f);

        updateShaderMatrix();
        invalidate();
    }

    /**
     * Scales the bitmap so it covers drawableRect and centres it there. It needs shader to be
     * non-null, which holds because it is only called from updateShader after the shader is
     * created.
     */
    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying instead of dividing. Example: a 200x100
        // bitmap in a 92x72 rect gives 14400 > 9200, so the bitmap is scaled to the height by 0.72
        // (to 144x72) and dx is (92 - 144) / 2 = -26.
        if (bitmapWidth * drawableRect.height() > drawableRect.width() * bitmapHeight) {
            scale = drawableRect.height() / (float)bitmapHeight;
            dx = (drawableRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = drawableRect.width() / (float)bitmapWidth;
            dy = (drawableRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // Adding 0.5 and then casting truncates toward zero, so the -26 above becomes -25 before
        // drawableRect.left is added.
        shaderMatrix.postTranslate((int)(dx + 0.5f) + drawableRect.left,
                (int)(dy + 0.5f) + drawableRect.top);

        shader.setLocalMatrix(shaderMatrix);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getFillColor() {
        return fillColor;
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All circles share the view centre. The fill goes under the image, so transparent pixels
        // show fillColor, and the border goes on top. A fillColor of 0 skips the fill, and a
        // borderWidth of 0 skips the border.
        if (bitmap == null) {
            return;
        }
        if (fillColor != 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fillRadius, fillPaint);
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fillRadius, bitmapPaint);
        if (borderWidth != 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, borderRadius, borderPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Only enabling is rejected; false is accepted but not passed on to the superclass.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    public void setBorderColor(@ColorInt int borderColor) {
        // A colour change leaves the geometry alone, so only the paint is updated and the view
        // redrawn. Width and overlay changes instead rerun updateShader.
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        borderPaint.setColor(borderColor);
        invalidate();
    }

    public void setBorderColorResource(@ColorRes int borderColorRes) {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }

        this.borderOverlay = borderOverlay;
        updateShader();
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Compares references, so an equal but different filter object is still applied.
        if (colorFilter == this.colorFilter) {
            return;
        }

        this.colorFilter = colorFilter;
        bitmapPaint.setColorFilter(this.colorFilter);
        invalidate();
    }

    public void setFillColor(@ColorInt int fillColor) {
        if (fillColor == this.fillColor) {
            return;
        }

        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setFillColorResource(@ColorRes int fillColorRes) {
        setFillColor(getContext().getResources().getColor(fillColorRes));
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Each image setter keeps the superclass drawable in step and stores the Bitmap that the
        // shader reads.
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // A null URI clears the bitmap, so onDraw then draws nothing.
        bitmap = uri != null ? toBitmap(getDrawable()) : null;
        updateShader();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != RoundedImageView.scaleType) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.",
                    scaleType));
        }
    }
}
