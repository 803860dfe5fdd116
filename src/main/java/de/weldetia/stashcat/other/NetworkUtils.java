package de.weldetia.stashcat.other;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Questions about the active network.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        return network != null && network.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the active network charges by volume (or when there is no connectivity service).
     */
    public static boolean isMetered(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null || manager.isActiveNetworkMetered();
    }

    /**
     * A connection other than Wi-Fi may be used for full loads only when it is not metered.
     */
    public static boolean isMobileAllowed(Context context) {
        return isConnected(context) && !isMetered(context);
    }
}
