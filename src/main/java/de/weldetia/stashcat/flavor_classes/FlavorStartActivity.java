/*
 * Abstract start activity that calls onStartupReady after BaseActivity's onResume, on every resume
 * rather than once.
 */
package de.weldetia.stashcat.flavor_classes;

import de.weldetia.stashcat.activities.BaseActivity;

public abstract class FlavorStartActivity extends BaseActivity
{
    protected String tag = this.getClass().getSimpleName();

    @Override
    protected void onResume()
    {
        super.onResume();
        onStartupReady();
    }

    protected abstract void onStartupReady();
}
