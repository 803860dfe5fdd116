/*
 * Activity base whose two onCreate overloads only forward to AppCompatActivity and add no
 * behavior. The platform uses the PersistableBundle overload only for activities that persist
 * across reboots.
 */
package de.weldetia.stashcat.flavor_classes;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class FlavorActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
    }
}
