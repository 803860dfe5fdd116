/*
 * Abstract Application whose subclasses must supply an OkHttp builder. getPrimaryConfig and
 * getSecondaryConfig both call createFlavorConfig afresh, and applyConfigs does nothing unless
 * overridden.
 */
package de.weldetia.stashcat.flavor_classes;

import android.app.Application;

import okhttp3.OkHttpClient;

public abstract class FlavorApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    protected void applyConfigs(OkHttpClient client, OkHttpClient otherClient)
    {

    }

    protected abstract OkHttpClient.Builder createFlavorConfig();

    protected OkHttpClient.Builder getPrimaryConfig()
    {
        return createFlavorConfig();
    }

    protected OkHttpClient.Builder getSecondaryConfig()
    {
        return createFlavorConfig();
    }
}
