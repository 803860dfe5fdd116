package de.weldetia.stashcat.utils;

import android.content.Context;

import de.weldetia.stashcat.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map styles: the tile servers the maps can draw from, by style name, and the style in use.
 */
public class AccountCleaner {

    private static final Map<String, String> mapStyles = new LinkedHashMap<>();
    private static String currentStyle;

    /**
     * Style name to tile base URL. The default style (R.string.default_map_style_bpol) draws the
     * OpenStreetMap tiles.
     */
    public static synchronized Map<String, String> getMapStyles(Context context) {
        if (mapStyles.isEmpty() && context != null) {
            mapStyles.put(context.getString(R.string.default_map_style_bpol), "https://tile.openstreetmap.org/");
        }
        return mapStyles;
    }

    /**
     * The tile base URL of the named style; null for a style not loaded by getMapStyles.
     */
    public static synchronized String findMapStyle(String name) {
        return mapStyles.get(name);
    }

    public static synchronized void applyMapStyle(Context context, String style) {
        currentStyle = style;
    }

    /**
     * This build is the standard flavour, which draws maps with Mapbox.
     */
    public static boolean useOsmdroid() {
        return false;
    }
}
