package de.weldetia.stashcat.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.Serializable;

/**
 * Hosts one fragment in getContainerId(): the class given by the extra "targetFragment", with the
 * extra "params" as its arguments, tagged with the class's simple name. The transaction is
 * committed in onCreate and runs once the subclass has set its content view. fragmentAdded tells
 * the subclass whether a fragment is shown, a restored one included.
 */
public abstract class FragmentActivity extends BaseActivity {

    protected boolean fragmentAdded = false;

    protected abstract int getContainerId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null && fragmentManager.findFragmentById(getContainerId()) != null) {
            fragmentAdded = true;
            return;
        }
        Serializable target = getIntent().getSerializableExtra("targetFragment");
        if (target instanceof Class && Fragment.class.isAssignableFrom((Class<?>) target)) {
            Class<?> fragmentClass = (Class<?>) target;
            Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), getIntent().getBundleExtra("params"));
            fragmentManager.beginTransaction()
                    .add(getContainerId(), fragment, fragmentClass.getSimpleName())
                    .commit();
            fragmentAdded = true;
        }
    }
}
