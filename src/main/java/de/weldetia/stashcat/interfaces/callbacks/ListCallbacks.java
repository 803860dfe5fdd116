/*
 * Listener for a loaded list of AppSession objects, with onEmpty as the alternative outcome.
 */
package de.weldetia.stashcat.interfaces.callbacks;

import de.weldetia.stashcat_api.model.b.AppSession;

import java.util.List;

public class ListCallbacks extends BaseCallbacks {
    public interface ListCallback {
        void onLoaded(List<AppSession> appSessions);

        void onEmpty();
    }
}
