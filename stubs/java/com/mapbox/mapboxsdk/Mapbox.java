package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Stand-in for the Mapbox SDK 5.x entry point. The real SDK draws maps with a native renderer that
 * cannot run here; the stand-in maps of this folder keep markers and camera in memory and draw
 * nothing. getInstance keeps the access token, as the real one does.
 */
public final class Mapbox {

    private static Mapbox instance;

    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !instance.accessToken.equals(accessToken)) {
            instance = new Mapbox(accessToken);
        }
        return instance;
    }
}
