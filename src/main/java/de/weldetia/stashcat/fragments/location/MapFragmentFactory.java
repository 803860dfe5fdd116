/*
 * Chooses between the osmdroid and Mapbox map screens for a set of location messages.
 * createTargetBundle and createArguments return a bundle that names the target fragment class
 * under "targetFragment", and createFragment builds the fragment directly. The last two decide by
 * AccountCleaner.useOsmdroid().
 */
package de.weldetia.stashcat.fragments.location;

import android.os.Bundle;

import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.utils.AccountCleaner;
import de.weldetia.stashcat_api.model.messages.Message;

import java.util.HashMap;

public class MapFragmentFactory {
    public static Bundle createTargetBundle() {
        Bundle targetBundle = new Bundle();

        // The two fixed literals differ, so this test is false and the Mapbox sending fragment
        // class is always stored.
        if ("flavor_standard".equals("flavor_osm")) {
            targetBundle.putSerializable("targetFragment", SendLocationOsmdroidFragment.class);
        } else {
            targetBundle.putSerializable("targetFragment", SendLocationMapboxFragment.class);
        }
        return targetBundle;
    }

    /**
     * Both branches put the message map into existingBundle, which may be null, and set it as the
     * new fragment's arguments.
     */
    public static BaseContentFragment createFragment(HashMap<String, Message> serializableExtra, Bundle existingBundle) {
        if (AccountCleaner.useOsmdroid()) {
            return OsmdroidFragment.newInstance(existingBundle, serializableExtra);
        } else {
            return MapboxFragment.newInstance(existingBundle, serializableExtra);
        }
    }

    public static Bundle createArguments(HashMap<String, Message> serializableExtra, Bundle existingBundle) {
        if (AccountCleaner.useOsmdroid()) {
            return OsmdroidFragment.createBundle(existingBundle, serializableExtra);
        } else {
            return MapboxFragment.createBundle(existingBundle, serializableExtra);
        }

    }
}
