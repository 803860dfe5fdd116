/*
 * Holds the three values given at construction without change; the package name is stored, but
 * only the label and the icon have getters.
 */
package de.weldetia.stashcat.model.apps;

import android.graphics.drawable.Drawable;

/**
 * An installed app: its label, package name and icon.
 */
public class AppInfo {

    private final String appName;
    private final String packageName;
    private final Drawable logo;

    public AppInfo(String appName, String packageName, Drawable logo) {
        this.appName = appName;
        this.packageName = packageName;
        this.logo = logo;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getLogo() {
        return logo;
    }
}
