package de.weldetia.stashcat.customs;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.weldetia.stashcat.R;

/**
 * Row of PIN dots. Plain mode keeps pinLength dots and switches their drawables. Rolling mode adds
 * and removes filled dots one at a time under a layout transition.
 */
public class IndicatorDots extends LinearLayout {
    /**
     * These match the indicator_type attribute values. In setFilledCount and onAttachedToWindow,
     * any value other than SHOW_PLAIN_DOTS takes the rolling path.
     */
    public static final int SHOW_PLAIN_DOTS = 0;
    public static final int SHOW_ROLLING_DOTS = 2;
    private int pinLength;
    private int dotDiameter;
    private int dotSpacing;
    private int emptyDotRes;
    private int filledDotRes;
    private int filledCount;
    private int indicatorType;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes come from the PinLockView styleable. Unset ones fall back to the default
        // dimensions, the dot drawables and a pin length of 4.
        final TypedArray a = context.obtainStyledAttributes(attrs, R
                .styleable.PinLockView);

        try {
            this.dotDiameter = (int)a.getDimension(
                    R.styleable.PinLockView_dotDiameter,
                    IndicatorDots.readDimension(getContext(),
                            R.dimen.default_dot_diameter));
            this.dotSpacing = (int)a.getDimension(R.styleable
                            .PinLockView_dotSpacing,
                    IndicatorDots.readDimension(getContext(),
                            R.dimen.default_dot_spacing));
            this.filledDotRes = a.getResourceId(
                    R.styleable.PinLockView_filledDotDrawable,
                    R.drawable.dot_filled);
            this.emptyDotRes = a.getResourceId(
                    R.styleable.PinLockView_emptyDotDrawable,
                    R.drawable.dot_empty);
            this.pinLength = a.getInt(R.styleable.PinLockView_pinLength,
                    4);
            this.indicatorType =
                    a.getInt(R.styleable.PinLockView_indicator_type,
                            IndicatorDots.SHOW_PLAIN_DOTS);
        } finally {
            // Recycled in finally, so the TypedArray is released even when reading an attribute
            // throws.
            a.recycle();
        }

        initDots(context);
    }

    public static float readDimension(@NonNull final Context context,
                                      @DimenRes int resourceId)
    {
        return context.getResources().getDimension(resourceId);
    }

    /**
     * Fills the layout with empty dots, based on pin length, or enables
     * layout transitions for rolling dots.
     */
    private void initDots(Context context) {
        // Forced left-to-right, so dots fill from the left in right-to-left locales too.
        ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_LTR);

        if (this.indicatorType == IndicatorDots.SHOW_PLAIN_DOTS) {
            // Each dot is a dotDiameter square with dotSpacing on both sides. For example, 4 dots
            // of 10px with 5px spacing take 4 × (10 + 5 + 5) = 80px.
            for (int i = 0; i < this.pinLength; i++) {
                View dot = new View(context);
                setEmptyBackground(dot);

                final LinearLayout.LayoutParams params = new LinearLayout
                        .LayoutParams(this.dotDiameter, this.dotDiameter);
                params.setMargins(this.dotSpacing, 0, this.dotSpacing, 0);
                dot.setLayoutParams(params);
                addView(dot);
            }
        } else if (this.indicatorType == IndicatorDots.SHOW_ROLLING_DOTS) {
            // Rolling mode starts with no dots. The transition animates each dot added or removed
            // later.
            LayoutTransition transition = new LayoutTransition();
            setLayoutTransition(transition);
        }
    }

    /**
     * Sets the empty dot drawable as the background of the given {@code View}.
     *
     * @param dot the dot whose empty dot drawable to set.
     */
    private void setEmptyBackground(@NonNull final View dot) {
        dot.setBackgroundResource(this.emptyDotRes);
    }

    /**
     * Sets the filled dot drawable as the background of the given {@code View}.
     *
     * @param dot the dot whose filled dot drawable to set.
     */
    private void setFilledBackground(@NonNull final View dot) {
        dot.setBackgroundResource(this.filledDotRes);
    }

    /**
     * Sets the count of the filled dots.
     *
     * @param count The amount of filled dots.
     */
    public void setFilledCount(int count) {
        if (this.indicatorType == IndicatorDots.SHOW_PLAIN_DOTS) {
            if (count > 0) {
                // Going up fills the dot at count - 1. Going down empties the dot at count, e.g. 3
                // to 2 empties index 2.
                if (count > this.filledCount) {
                    setFilledBackground(getChildAt(count - 1));
                } else {
                    setEmptyBackground(getChildAt(count));
                }
                this.filledCount = count;
            } else {
                // Zero or a negative count empties every dot.
                for (int i = 0; i < getChildCount(); i++) {
                    setEmptyBackground(getChildAt(i));
                }
                this.filledCount = 0;
            }
        } else {
            if (count > 0) {
                if (count > this.filledCount) {
                    final View dot = new View(getContext());
                    setFilledBackground(dot);

                    final LinearLayout.LayoutParams params = new LinearLayout
                            .LayoutParams(this.dotDiameter, this.dotDiameter);
                    params.setMargins(this.dotSpacing, 0, this.dotSpacing, 0);
                    dot.setLayoutParams(params);

                    // The rolling row holds exactly filledCount dots, so index count - 1 appends
                    // the new dot at the end.
                    addView(dot, count - 1);
                } else {
                    // Removes the last dot, e.g. 3 to 2 removes the view at index 2.
                    removeViewAt(count);
                }

                this.filledCount = count;
            } else {
                // Zero or a negative count removes all dots.
                removeAllViews();
                this.filledCount = 0;
            }
        }
    }

    /**
     * Returns the type of the indicator dots.
     *
     * @return the type of the dots.
     */
    public int getIndicatorType() {
        return this.indicatorType;
    }

    /**
     * Returns the length of the pin.
     *
     * @return the length of the pin.
     */
    public int getPinLength() {
        return this.pinLength;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A rolling row can have no children, so its height is set to one dot so it still takes
        // that space.
        if (this.indicatorType != IndicatorDots.SHOW_PLAIN_DOTS) {
            getLayoutParams().height = this.dotDiameter;
            requestLayout();
        }
    }

    /**
     * Sets the type of the indicator dots.
     *
     * @param type the type to set the indicator dots to.
     */
    public void setIndicatorType(int type) {
        this.indicatorType = type;
        // Existing dots are dropped and rebuilt for the new type, so previously filled dots show
        // as empty again.
        removeAllViews();
        initDots(getContext());
    }

    /**
     * Sets the length of the pin.
     *
     * @param length the new length of the pin.
     */
    public void setPinLength(int length) {
        this.pinLength = length;
        // Rebuilds the dots for the new length. All dots start empty.
        removeAllViews();
        initDots(getContext());
    }
}
