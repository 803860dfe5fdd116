package de.weldetia.stashcat.model.enums;

import android.content.Context;

import de.weldetia.stashcat.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The type id is the pixel value itself, and ORIGINAL uses -1. AppDefaults stores MEDIUM as 1920.
 */
public enum ImageSize {
    /**
     * Results in height or width of 1280px
     */
    SMALL(1280),
    /**
     * Results in height or width of 1920px
     */
    MEDIUM(1920),
    /**
     * Results in height or width of 2560px
     */
    LARGE(2560),
    /**
     * Same resolution as the original imagefile has
     */
    ORIGINAL(-1);
    /**
     * Keys are the pixel values. findByKey(1920) yields MEDIUM, findByKey(-1) yields ORIGINAL, and
     * any other number yields null.
     */
    private static final Map<Integer, ImageSize> map = new HashMap<>();

    static {
        for (ImageSize pageType : ImageSize.values()) {
            map.put(pageType.getTypeId(), pageType);
        }
    }

    private int index;

    ImageSize(int value) {
        this.index = value;
    }

    public static ImageSize findByKey(int key) {
        return map.get(key);
    }

    /**
     * The empty string is returned only if a constant has no case in the switch.
     */
    public String getText(Context context) {
        String returnText = "";
        switch (this) {
            case ORIGINAL:
                returnText = context.getString(R.string.original);
                break;
            case LARGE:
                returnText = context.getString(R.string.large);
                break;
            case MEDIUM:
                returnText = context.getString(R.string.medium);
                break;
            case SMALL:
                returnText = context.getString(R.string.small);
                break;
        }
        return returnText;
    }

    public int getTypeId() {
        return index;
    }
}
