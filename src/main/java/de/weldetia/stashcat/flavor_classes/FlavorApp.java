package de.weldetia.stashcat.flavor_classes;

import android.app.Application;

import c.x;

public abstract class FlavorApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    protected void applyConfigs(x client, x otherClient)
    {

    }

    /**
     * Both config getters delegate to this, with one call per getter call.
     */
    protected abstract x.a_2 createFlavorConfig();

    protected x.a_2 getPrimaryConfig()
    {
        return createFlavorConfig();
    }

    protected x.a_2 getSecondaryConfig()
    {
        return createFlavorConfig();
    }
}
