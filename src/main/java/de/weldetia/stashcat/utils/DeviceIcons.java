/*
 * Chooses a drawable for a login session by guessing its client platform from a case-insensitive
 * substring search of the session's app name. Platforms without a dedicated icon, and names that
 * match nothing, get the generic smartphone icon.
 */
package de.weldetia.stashcat.utils;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat_api.model.b.AppSession;
import de.weldetia.stashcat_api.model.f.ClientPlatform;

public class DeviceIcons {
    public static int getDeviceIcon(AppSession session){
        // Serves as the default for BLACKBERRY and UNKNOWN, which have no case in the switch
        // below.
        int res = R.drawable.ic_smartphone_white_24px;
        ClientPlatform deviceType = detectDeviceType(session);
        switch (deviceType){
            case IOS: res = R.drawable.ic_phone_iphone_white_24px; break;
            case ANDROID: res = R.drawable.ic_phone_android_white_24px; break;
            case WEB: res = R.drawable.ic_computer_white_24px; break;
            case MAC_DESKTOP: res = R.drawable.ic_desktop_mac_white_24px; break;
            case WINDOWS_DESKTOP: res = R.drawable.ic_desktop_windows_white_24px; break;
        }
        return res;
    }
    private static ClientPlatform detectDeviceType(AppSession session){
        ClientPlatform deviceType = ClientPlatform.UNKNOWN;
        // The app name must be non-null, because it is lowercased without a check.
        final String appName = session.getAppName();
        final String searchWord = appName.toLowerCase();
        // The checks run in order and the first match wins, so a name containing both "android"
        // and "windows" counts as ANDROID.
        if (searchWord.contains("android")){
            deviceType = ClientPlatform.ANDROID;
        } else if (searchWord.contains("ios")){
            deviceType = ClientPlatform.IOS;
        } else if (searchWord.contains("browser")){
            deviceType = ClientPlatform.WEB;
        } else if (searchWord.contains("windows")){
            deviceType = ClientPlatform.WINDOWS_DESKTOP;
        } else if (searchWord.contains("mac")){
            deviceType = ClientPlatform.MAC_DESKTOP;
        } else if (searchWord.contains("bb10")){
            deviceType = ClientPlatform.BLACKBERRY;
        }

        return deviceType;
    }
}
