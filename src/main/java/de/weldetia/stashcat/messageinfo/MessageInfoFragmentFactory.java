/*
 * Picks the info fragment by comparing two fixed strings; they differ, so the Mapbox version is
 * built.
 */
package de.weldetia.stashcat.messageinfo;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.messages.Message;

public class MessageInfoFragmentFactory {

    public static MessageInfoFragment createInfoFragment(@Nullable Message message) {
        if ("flavor_standard".equals("flavor_osm")) {
            return OsmdroidInfoFragment.newInstance(message);
        } else {
            return MapboxInfoFragment.newInstance(message);
        }
    }
}
