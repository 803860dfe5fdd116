package de.weldetia.stashcat.utils;

import android.content.Context;
import android.location.Location;

import java.util.Locale;

/**
 * Text forms of device positions.
 */
public class LocationFormatter {

    /**
     * "lat, long (provider, ±accuracy m)", with six decimals.
     */
    public static String formatLocation(Context context, Location location) {
        if (location == null) {
            return "";
        }
        return String.format(Locale.US, "%.6f, %.6f (%s, \u00b1%.0f m)", location.getLatitude(),
                location.getLongitude(), location.getProvider(), location.getAccuracy());
    }
}
