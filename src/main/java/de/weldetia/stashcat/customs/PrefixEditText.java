/*
 * Shows a fixed prefix string before the typed text by installing a custom drawable as the left
 * compound drawable. The drawable is an inner class, so on every draw it reads the outer view's
 * paint, line bounds and prefix colours. A new prefix colour therefore appears on the next redraw
 * without rebuilding the drawable.
 */
package de.weldetia.stashcat.customs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class PrefixEditText extends AppCompatEditText {

    /**
     * Field initialisers run after the superclass constructor, so this starts as the view's own
     * text colours.
     */
    private ColorStateList textColors = this.getTextColors();

    public PrefixEditText(Context context) {
        this(context, null);
    }

    public PrefixEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PrefixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call replaces the left drawable, and its bounds are measured only here. A later text
     * size change doesn't resize the prefix until setPrefix is called again.
     */
    public void setPrefix(String prefix) {
        this.setCompoundDrawables(new PrefixDrawable(prefix), null, null, null);
    }

    public void setPrefixTextColor(int color) {
        this.textColors = ColorStateList.valueOf(color);
    }

    public void setPrefixTextColor(ColorStateList colors) {
        this.textColors = colors;
    }

    private class PrefixDrawable extends Drawable {

        private String prefix = "";

        public PrefixDrawable(String prefix) {
            this.prefix = prefix;
            // The width is the measured prefix width plus 2 pixels and the height is the text
            // size; the compound drawable reserves this space before the text.
            this.setBounds(0, 0,
                    (int)PrefixEditText.this.getPaint().measureText(this.prefix) + 2, (int)PrefixEditText.this.getTextSize());
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Paint textPaint = PrefixEditText.this.getPaint();
            textPaint.setColor(PrefixEditText.this.textColors.getColorForState(PrefixEditText.this.getDrawableState(), 0));
            // getLineBounds returns the baseline of the first line, which becomes the prefix's
            // vertical text position.
            int y = PrefixEditText.this.getLineBounds(0, null);
            canvas.drawText(this.prefix, 0, y + canvas.getClipBounds().top, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

}
